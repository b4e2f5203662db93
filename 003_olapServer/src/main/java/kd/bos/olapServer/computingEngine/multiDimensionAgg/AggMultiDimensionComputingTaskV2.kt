/*
 * Turns each source row into signed aggregation results and appends them to the writer of the
 * shared aggResultList, not to a per-task temp cube. For each row, the mapper's iterator yields
 * target entries: PLUS keeps the value, SUBTRACT negates it, and any other operator aborts the
 * task. Results equal to the default value are dropped. The factor total and the writer flush
 * happen only after the loop, and every exception is rethrown wrapped with the unit.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

internal class AggMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, filter: DimensionFilterCollection, unit: MultiDimensionAggComputingUnit, mainMeasure: Measure) : AggMultiDimensionComputingTask(cubeWorkspace, filter, unit, mainMeasure) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
            val (queryReader, source) = createSource()
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val continueToken = CancellableToken.continueToken
                // Every AggResult this task writes carries this same index.
                val targetKeyIndexAtMainCube = -2L
                var factorCount = 0L
                while (source.next() && continueToken.canContinue()) {
                    val currentRow = source.current
                    val targetItr = seqBuilder.createIterator(currentRow.key)
                    while (targetItr.next()) {
                        // Counted before the operator switch and the default-value test, so
                        // dropped targets still add to the total.
                        factorCount++
                        val measureValue = when (targetItr.operator) {
                            AggOperators.PLUS -> OperateUtils.plus(currentRow.value)
                            AggOperators.SUBTRACT -> OperateUtils.negate(currentRow.value)
                            else -> throw NotSupportedException("not support " + targetItr.operator)
                        }
                        if (!OperateUtils.isDefaultValue(measureValue)) {
                            // The array is cloned so the stored result does not share the array
                            // held by currentRow.
                            val key = SimpleRowKey(cube, currentRow.key.array.clone())
                            val aggResult = AggResult(measureValue, key, targetKeyIndexAtMainCube)
                            tempCubeWriter.add(aggResult)
                        }
                    }
                }

                // Added once per run rather than once per target. After cancellation, the partial
                // count is still added and the writer still flushed.
                ctx.factorCount.addAndGet(factorCount)
                tempCubeWriter.flush()
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.computingTaskException_1, unit, ex.message, ex)
        }
    }
}
