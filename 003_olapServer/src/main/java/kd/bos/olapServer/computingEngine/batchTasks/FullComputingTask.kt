/*
 * Fills the shared target list with one CalcUnitFactor for each destination row key of a single
 * computing unit during full computation. The constructor builds an OverrideDataCollection over
 * the unit, using the workspace cube and the computing-level filter. Only when dynamicCalcEnabled
 * is set does it also build a stored filter with AggShieldRuleFilterBuilder. executeJobCore pulls
 * keys through FullKeyUnitPairIterator, which reads overrideItr in batches of up to 512. It skips
 * keys the stored filter rejects and stops early on cancellation. Rows are buffered in a writer
 * and committed by the final flush.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.OverrideDataCollection
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor

/**
 * 对一个计算单元进行全量计算，将目的行键写入共享的目标列表
 */
internal class FullComputingTask(
    private val computingWorkspace: ComputingWorkspace,
    unit: IComputingUnit,
    private val unitSequence: Int
) : ComputingTask() {
    /**
     * Every FullKeyUnitPairIterator created by executeJobCore reads this same collection, so each
     * execution draws from one common source.
     */
    private val overrideItr: OverrideDataCollection

    /**
     * 启用动态计算时，目的行键的存储过滤器，否则为null
     */
    private val _storedFilter: StoredFilter?

    init {
        overrideItr =
            OverrideDataCollection(
                computingWorkspace.cube,
                computingWorkspace.computingLevel.filter,
                computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter,
                unit
            )
        _storedFilter =
            if (dynamicCalcEnabled) {
                val builder = AggShieldRuleFilterBuilder(computingWorkspace.cube)
                builder.scanForFullComputing(unit, computingWorkspace.computingLevel.filter)
                builder.storedFilter
            } else null
    }

    /**
     * 被线程执行的工作
     * 遍历目的行键，符合存储过滤器的行键写入共享的目标列表
     */
    override fun executeJobCore(
        res: ComputingResourceContainer,
        ctx: ComputingContext
    ) {
        val source = FullKeyUnitPairIterator()

        // 符合过滤条件的目的行键写入共享的目标列表
        val tempTargetSet =
            computingWorkspace.sharedResourceContainer
                .targetList
                .createWriter()

        // Each execution matches against its own copy of the filter, not against the _storedFilter
        // field itself.
        val storedFilter = _storedFilter?.clone()
        val continueToken = CancellableToken.continueToken
        // The loop ends when the source is exhausted or cancellation is requested; the flush below
        // still runs, so rows added before cancellation are committed.
        while (source.next() && continueToken.canContinue()) {
            val targetKey = source.targetKey

            // When dynamic calculation is off, storedFilter is null and every key is written.
            if (storedFilter != null && !storedFilter.match(targetKey)) {
                continue
            }

            // The main-cube index passed here is always -2, because the iterator's getter returns
            // a constant.
            val row =
                CalcUnitFactor(
                    targetKey,
                    unitSequence,
                    source.targetKeyIndexAtMainCube,
                    -1,
                    null
                )
            tempTargetSet.add(row)
        }

        // 提交缓存的写入
        tempTargetSet.flush()
    }

    private inner class FullKeyUnitPairIterator : IIterator {
        /**
         * The 512 preallocated SimpleRowKey objects fill the batch buffer; copyOf gives each
         * created key its own array, unaffected by later changes to the source's current array.
         */
        private val source =
            BatchLockedResourceIterator<IDimensionKeys, SimpleRowKey, IReferenceIterator<IntArray>>(
                overrideItr,
                Array(512) { SimpleRowKey(computingWorkspace.cube) }
            ) { sourceItem: IReferenceIterator<IntArray> ->
                SimpleRowKey(
                    computingWorkspace.cube,
                    sourceItem.current.copyOf()
                )
            }

        override fun next(): Boolean {
            return source.next()
        }

        val targetKey: IDimensionKeys
            get() =
                source.current

        val targetKeyIndexAtMainCube: Long
            get() = -2
    }
}
