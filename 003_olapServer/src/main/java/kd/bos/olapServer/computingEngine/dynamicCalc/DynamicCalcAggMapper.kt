/*
 * Wraps each aggregation row so that it may first yield itself and then the rows produced by a
 * core iterator builder, with filters gating both. createIterator resets a state machine owned by
 * the builder and returns the builder itself. A builder therefore serves one row at a time, and a
 * new call abandons any iteration in progress. The stored filter decides whether the row is
 * handled at all. The query filter decides whether the row is emitted as stored and which core
 * rows pass.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.metadata.Cube

/**
 * 动态计算映射聚合计算单元
 * @param unit 聚合计算单元
 */
internal class DynamicCalcAggMapper(
    unit : MultiDimensionAggComputingUnit,
    private val cube : Cube,
    private val storedFilter : StoredFilter,
    private val filter : IDimensionKeysFilter,
    ruleMasker : AggShieldRuleMasker,
    private val isSimpleFilter : Boolean
) : AbstractMultiDimensionAggMapper(unit, ruleMasker, true) {
    fun createMapRowIteratorBuilder() : IMapRowIteratorBuilder
    {
        // Each builder receives a clone of the stored filter rather than the mapper's instance.
        return MapRowIteratorBuilder(this.cube, this.storedFilter.clone(), filter, this.createMapRowIteratorBuilderCore(), isSimpleFilter)
    }

    private class MapRowIteratorBuilder(
        cube : Cube,
        private val storedFilter : IDimensionKeysFilter,
        private val filter : IDimensionKeysFilter,
        private val coreBuilder : IMapRowIteratorBuilder,
        private val isSimpleFilter : Boolean
    ) : IMapRowIteratorBuilder, IMapRowIterator
    {
        private var _currentItr : IMapRowIterator = EmptyMapRowIterator
        // States: 0 finished, 1 walking the core iterator, 2 the row itself was just emitted, 3
        // initial.
        private var _state = 3
        private var _currentRowKey : SimpleRowKey = SimpleRowKey(cube)


        override fun createIterator(rowKey: SimpleRowKey) : IMapRowIterator
        {
            this._currentRowKey = rowKey
            this._state = 3 //  =>  Initial
            return this
        }

        override fun next() : Boolean
        {
            when(this._state)
            {
                0 -> return false
                1 -> return this.coreNext()
                2 -> return this.buildSequenceAndNext()
                // Example: a row passing both filters yields itself once with isStored() true, and
                // the next call starts the core sequence. A row failing only the query filter goes
                // straight to the core sequence.
                3 -> {
                    if(!this.storedFilter.match(this._currentRowKey))
                    {
                        this._state = 0
                        return false
                    }
                    else
                    {
                        if(this.filter.match(this._currentRowKey))
                        {
                            this._state = 2
                            return true
                        }
                        else
                        {
                            return this.buildSequenceAndNext()
                        }
                    }
                }
                else -> throw NotSupportedException()
            }
        }

        override val operator: AggOperators get() {
            return this._currentItr.operator
        }

        override fun isStored() : Boolean
        {
            // True only right after the row itself was emitted.
            return this._state == 2
        }

        private fun buildSequenceAndNext() : Boolean
        {
            this._currentItr = this.coreBuilder.createIterator(this._currentRowKey)
            this._state = 1
            return this.coreNext()
        }

        private fun coreNext() : Boolean
        {
            // Candidates are checked against _currentRowKey, the same key object handed to the
            // core builder; with isSimpleFilter every core row passes.
            while(_currentItr.next())
            {
                // 简单过滤时不再按条件过滤
                if(this.isSimpleFilter || this.filter.match(this._currentRowKey))
                {
                    return true
                }
            }
            // Once the core iterator runs out, next() returns false until createIterator is called
            // again.
            this._state = 0
            return false
        }

    }
}
