/*
 * Runs one multi-dimension aggregation job. It reads the main measure for the unit's factor
 * members through a cube query, expands each row into signed contributions with the dependency
 * mapper, and accumulates non-default values into a per-measure temp cube. The query and its
 * session are created during construction, so the session stays open until closeCore runs.
 * executeJobCore adds the number of contributions it visited to the shared context.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

open class AggMultiDimensionComputingTask(
        protected val cubeWorkspace: CubeWorkspace,
        protected val filter: DimensionFilterCollection,
        protected val unit: MultiDimensionAggComputingUnit,
        protected val mainMeasure: Measure

) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession
    protected val cube: Cube
    protected val mapper: MultiDimensionAggDependencyMapper

    /**
     * The query must exist before the shield-rule scan, because the scan reads the query's filter.
     * The mapper depends on the scan's masker, so the order of these steps is fixed.
     */
    init {
        this.cube = cubeWorkspace.metadata
        this._query = this.createQuery()
        val aggRuleBuilder = AggShieldRuleFilterBuilder(this.cube)
        aggRuleBuilder.scanForMultiDimensionAgg(unit, _query.filter)
        this.mapper = MultiDimensionAggDependencyMapper(this.unit, aggRuleBuilder.aggShieldRuleMasker)
        this._querySession = this.cubeWorkspace.createQuerySession(this._query, true)
    }

    /**
     * The filters combine three sources: each factor dimension restricted to its listed members,
     * the task filter, and the unit's extra filters when present. All cube dimensions are
     * selected, plus only the main measure.
     */
    private fun createQuery(): Query {
        val builder = QueryBuilder(this.cube)
        for (item in this.unit.getFactors()) {
            builder.addFilter(item.first, item.second.toTypedArray())
        }
        builder.addFilter(this.filter)
        if (unit.exFilters != null) {
            builder.addFilter(unit.exFilters!!)
        }
        builder.query.dimensions.addAll(this.cube.dimensions)
        builder.query.measures.add(this.mainMeasure)
        return builder.query
    }

    protected fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>> {
        val queryReader = this._querySession.createReader()
        // Treats every select field except the last as a dimension field. This matches
        // createQuery, which adds all dimensions and then the one measure.
        val fields = Array(queryReader.selectFields.count - 1) { i -> queryReader.selectFields[i] as IDimensionSelectField }
        val dimensionReader = RowKeyReader(cube, fields)
        val msField = queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
        // The 64 entries are allocated once and overwritten on every batch, so a consumer must use
        // an entry before the next batch is read.
        val ret0 = BatchResourceIterator(queryReader, Array(64) { KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null) }) { r, e, size ->
            var i = 0
            // Returns how many entries were filled. This can be fewer than size when the reader
            // runs out of rows.
            while (i < size && r.next()) {
                e[i].key.also {
                    dimensionReader.fill(it.array)
                }
                e[i].value = msField.current
                i++
            }
            return@BatchResourceIterator i
        }
        return Pair(queryReader, ret0)
    }

    /**
     * Any failure, including one from the query or the temp cube, is rethrown as a runtime
     * exception that names the unit.
     */
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCube = res.getTempCube(mainMeasure)
            val (queryReader, itrSource) = createSource()
            queryReader.use {
                val itrSeqFactor = this.mapper.createMapRowIteratorBuilder()
                val acu = AggAddOrUpdateStrategy()
                // one result object is reused for every update of the temp cube
                val sharedElement = ComputingResult(targetKeyIndexAtMainCube = -2L)
                val continueToken = CancellableToken.continueToken
                var count = 0L
                // Cancellation is checked once per source row, so a row's expansion always
                // finishes before the loop stops.
                while (itrSource.next() && continueToken.canContinue()) {
                    val ele = itrSource.current
                    // The mapper yields zero or more operators for a row key, and each one
                    // contributes the same row value again.
                    val itr = itrSeqFactor.createIterator(ele.key)
                    while (itr.next()) {
                        count++
                        val value = when (itr.operator) {
                            AggOperators.PLUS -> OperateUtils.plus(ele.value)
                            AggOperators.SUBTRACT -> OperateUtils.negate(ele.value)
                            else -> throw NotSupportedException("not support ${itr.operator}")
                        }
                        // Default values are skipped, so they never create entries in the temp
                        // cube.
                        if (!OperateUtils.isDefaultValue(value)) {
                            val key = ele.key
                            sharedElement.measureValue = value
                            // The shared result carries index -2, so a merge through
                            // AggAddOrUpdateStrategy always stores Long.MIN_VALUE as the index.
                            tempCube.addOrUpdate(key, sharedElement, acu)
                        }
                    }
                }
                // The count reaches the context only when the loop ends without an exception.
                ctx.factorCount.addAndGet(count)
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.ComputingTaskException_1, unit, ex.message, ex)
        }
    }

    /**
     * Reports the lock time held by the query session opened at construction.
     */
    override fun getLockTime(): Long {
        return _querySession.lockTime
    }

    /**
     * Closes the session opened in init. Readers created by createSource are closed separately in
     * executeJobCore.
     */
    override fun closeCore() {
        _querySession.close()
    }
}
