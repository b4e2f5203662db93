/*
 * Merges two aggregation results for the same key. Measure values are added together, and the
 * main-cube key index is carried over only when the current entry has none and the incoming one
 * has a non-negative index.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.olap.fel.common.OperateUtils

class AggAddOrUpdateStrategy : IAddOrUpdateStrategy<ComputingResult> {
    override val supportModifiedValue get() = true

    override fun modifiedValue(current: ComputingResult, newValue: ComputingResult): ComputingResult {
        val mv = OperateUtils.add(current.measureValue, newValue.measureValue)
        // Trace: current -2 and new 5 gives 5; current -2 and new -2 gives Long.MIN_VALUE; current
        // 5 and anything gives Long.MIN_VALUE.
        val idx = when (current.targetKeyIndexAtMainCube < 0) {
            true -> {
                when (newValue.targetKeyIndexAtMainCube < 0) {
                    true -> Long.MIN_VALUE
                    else -> newValue.targetKeyIndexAtMainCube
                }
            }
            else -> Long.MIN_VALUE
        }
        return ComputingResult(mv, idx)
    }
}
