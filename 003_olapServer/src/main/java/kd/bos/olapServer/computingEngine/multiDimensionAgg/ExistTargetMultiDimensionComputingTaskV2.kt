/*
 * Reads the cube rows selected by one multi-dimension aggregation unit and writes the rows not
 * excluded by shield rules into the shared aggregation result list. The init block builds the
 * query and keeps the stored filter from the shield-rule scan. It then opens a query session that
 * stays open until closeCore. executeJobCore reads rows through a reader that turns each one into
 * an AggResult keyed by its dimension members and carrying its row index.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.RowIndexSelectField
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.tempStorages.AggResult

import kotlin.io.use

class ExistTargetMultiDimensionComputingTaskV2(
    private val computingWorkspace: ComputingWorkspace,
    cubeWorkspace: CubeWorkspace,
    private val filter: DimensionFilterCollection,
    private val unit: MultiDimensionAggComputingUnit
) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession
    private val cube: Cube
    private val storedFilter: StoredFilter

    init {
        // cube must be assigned before createQuery runs, because the query builder and the
        // dimension list both read it.
        cube = cubeWorkspace.metadata
        // The query is built before the shield-rule scan because the scan reads this query's
        // filter.
        _query = createQuery()
        val builder = AggShieldRuleFilterBuilder(cube)
        builder.scanForMultiDimensionAgg(unit, _query.filter)
        storedFilter = builder.storedFilter

        _querySession = cubeWorkspace.createQuerySession(_query, true)
    }
    private fun createQuery() :Query{
        val builder = QueryBuilder(cube)
        for (pair in unit.getTargets()){
            // Each target pair is a dimension and its member list, so every target narrows the
            // rows to those members.
            builder.addFilter(pair.first, pair.second.toTypedArray<Member>())
        }
        builder.addFilter(filter)
        unit.exFilters?.let {
            builder.addFilter(it)
        }
        // Selecting every cube dimension gives each row key one slot per dimension, in cube order.
        builder.query.dimensions.addAll(cube.dimensions)
        // The row index field is looked up by name in createSource and is expected to follow the
        // dimension fields.
        builder.query.includeRowIndexField = true
        return builder.query
    }
    private fun createSource(): Pair<IQueryReader, IReferenceIterator<AggResult>> {
        val queryReader = _querySession.createReader()
        val selectFields = queryReader.selectFields
        // every select field except the trailing row index field is a dimension field
        val fields = Array(selectFields.count - 1) { selectFields[it] as IDimensionSelectField }
        val reader = RowKeyReader(cube, fields)
        val dimensionCount = cube.dimensions.count
        val rowIndexField = queryReader.selectFields[RowIndexSelectField.fieldName] as IRowIndexSelectField
        return Pair(queryReader,
        ReferenceMapIterator2(queryReader) {
            // A new array is allocated for each row, sized to the cube's dimension count, and the
            // reader fills it with the current row's members.
            val array = IntArray(dimensionCount)
            reader.fill(array)
            AggResult(null, SimpleRowKey(cube, array), rowIndexField.current)
        }


        )
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
        val (queryReader, source) =createSource()

        // The clone gives this run its own filter instance, so the matching here works on a copy
        // of the field built in init.
        val isStoredFilter = storedFilter.clone()
        val continueToken = CancellableToken.continueToken
        queryReader.use {
            // Cancellation stops the loop early, but rows already added are still flushed.
            while(source.next()&& continueToken.canContinue()){
                val currentRow = source.current
                // Rows whose key matches the shield-rule filter are dropped; every other row is
                // written.
                if(!isStoredFilter.match(currentRow.key)){
                    tempCubeWriter.add(currentRow)
                }
            }
            // The flush runs inside use, so it completes before the query reader is closed.
            tempCubeWriter.flush()
        }
    }

    override fun closeCore() {
        _querySession.close()
    }

    override fun getLockTime(): Long {
        return _querySession.lockTime
    }
    override val name: String get() {
        return "${super.name}[$unit]"
    }
}
