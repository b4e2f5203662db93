/*
 * Finds the existing cells that a multi-dimension aggregation unit targets and records their row
 * indexes in the temp cube of the main measure. The constructor builds one query from the unit's
 * targets, the caller's filter and optional extra filters, derives a shield-rule filter from it,
 * and opens a query session. Each execution streams the rows in batches, skips rows the shield
 * filter matches, and adds the rest. closeCore closes the session.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.RowIndexSelectField
import kd.bos.olapServer.storages.CubeWorkspace

internal class ExistTargetMultiDimensionComputingTask(cubeWorkspace: CubeWorkspace, private val filter: DimensionFilterCollection, private val unit: MultiDimensionAggComputingUnit, private val mainMeasure: Measure) : ComputingTask() {

    private val _query: Query
    private val _querySession: IQuerySession
    /**
     * Declared before the init block so it is already set when createQuery reads it. Kotlin runs
     * initializers in declaration order, so moving this below init would leave it null there.
     */
    private val cube = cubeWorkspace.metadata
    private val storedFilter: StoredFilter

    init {
        _query = createQuery()

        val builder = AggShieldRuleFilterBuilder(cube)
        // Must follow createQuery because it scans the filter of the built query.
        builder.scanForMultiDimensionAgg(unit, _query.filter)
        storedFilter = builder.storedFilter
        _querySession = cubeWorkspace.createQuerySession(_query, true)

    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)

        // Each pair adds one filter restricting a dimension to the unit's target members.
        for(pair in unit.getTargets())
        {
            val dimension = pair.first
            val members = pair.second
            builder.addFilter(dimension, members.toTypedArray())
        }

        builder.addFilter(filter)

        val exFilters = unit.exFilters
        if (exFilters != null) {
            builder.addFilter(exFilters)
        }

        // Selecting every dimension makes each row key a full cube coordinate, and the row index
        // field supplies the value.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField = true

        return builder.query
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>>>  {

        val queryReader = _querySession.createReader()
        val selectFields = queryReader.selectFields
        // every select field except the trailing row index field is a dimension field
        val fields = Array(selectFields.count - 1){selectFields.get(it) as IDimensionSelectField}
        val reader = RowKeyReader(cube, fields)
        val rowIndexField = queryReader.selectFields.get(RowIndexSelectField.fieldName) as IRowIndexSelectField

        // The same 64 entries are reused for every batch, each fill overwriting keys and values in
        // place. -1 is only the value before the first fill.
        val entries = Array<KeyValueEntry<SimpleRowKey, Long>>(64){KeyValueEntry(SimpleRowKey(cube), -1L)}

        // Fills at most size entries and returns how many it filled. Called with size 64 over 150
        // rows, it would return 64, 64, then 22.
        val src = BatchResourceIterator(queryReader, entries, {
            r, dst, size ->
            var count = 0
            while(count < size && r.next())
            {
                val row = dst[count]
                reader.fill(row.key.array)
                row.value = rowIndexField.current
                ++count
            }

            count
        })
        return Pair(queryReader, src)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val pair = createSource()
        val source = pair.second
        // Each execution matches against its own copy rather than the field shared by the task.
        val isStoredFilter = storedFilter.clone()
        pair.first.use {
                    _ ->
            val tempCube = res.getTempCube(mainMeasure)
            // One result object serves every row, and only its target index is set before each
            // addOrUpdate.
            val computingResult = ComputingResult(null)
            val continueToken = CancellableToken.continueToken
            while (source.next() && continueToken.canContinue()) {
                val currentRow = source.current
                // Rows matched by the shield filter never reach the temp cube.
                if (!isStoredFilter.match(currentRow.key)) {
                    // The row index read from the query becomes this key's index in the main cube.
                    computingResult.targetKeyIndexAtMainCube = currentRow.value
                    tempCube.addOrUpdate(currentRow.key, computingResult)
                }
            }
        }

    }

    override fun closeCore() {
        // Closes the session opened in the constructor.
        _querySession.close()
    }

    override fun getLockTime(): Long {
        return _querySession.lockTime
    }

    /**
     * Appends the unit so task names tell units apart.
     */
    override val name: String get() {
        return "${super.name}[$unit]"
    }
}
