/*
 * Finds the existing cube rows that fall on the targets of incremental (non-Full) compute units
 * and queues each one as a factor to compute. The constructor turns the units' targets into one
 * query filter. It ANDs that filter with the computing level's filter and opens a query session
 * over every dimension plus the row index. If no unit qualifies, the task closes itself and no
 * session is opened. executeJobCore turns each row into a row key, optionally screens it with the
 * stored filter, maps it to its unit and writes it to the shared target list.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.RowIndexSelectField
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor

class ExistTargetComputingTask(private val computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession?
    private val _map: UnitDependencyMapperContainer.Mapper = units.createMapper()
    private val _storedFilter: StoredFilter?

    init {
        val cube = computingWorkspace.cubeWorkspace.metadata
        val dims = cube.dimensions

        val orFilter = ArrayList<Filter>()
        for (unit in units) {
            val andFilter = ArrayList<Filter>()
            val target = unit.target
            // Units computed in full are left out, so an all-Full unit set leaves orFilter empty.
            if (unit.computeMode == ComputeMode.Full) {
                continue//全量计算的单元不参与此处理
            }
            for (i in 0 until target.count) {
                val dim = dims[i]
                // A target entry of -1 leaves that dimension open; any other value is a member
                // index. Example: target [-1, 3] adds only In(dims[1], members[3]).
                if (target[i] > -1) {
                    andFilter.add(In(dim, dims[i].members[target[i]]))
                }
            }
            // A non-Full unit whose target is -1 on every dimension would leave no condition, so
            // it is rejected.
            andFilter.size.let { if (it == 0) throw RuntimeException("no target") }
            // A single condition is used as is; several are combined with AND.
            val filter = andFilter.singleOrNull() ?: AndFilter().also { f -> andFilter.forEach { f.add(it) } }
            orFilter.add(filter)
        }

        if (orFilter.isEmpty())//没有可计算的条件，则关闭任务，不再读取原始数据
            // Closing here is what later keeps _querySession null.
            close()

        //取第一个条件的维度，用于判断是否所有条件都在同一维度上
        val sameDimension: Dimension? = if (orFilter.size > 0) (orFilter[0] as? DimensionFilter)?.dimension else null

        //同一维度的DimensionFilter合并为一个
        val factorFilter: Filter = if (sameDimension != null && orFilter.all { it is DimensionFilter && it.dimension === sameDimension }) {
            // Example: two units targeting members a and b of the same dimension yield one
            // DimensionFilter over {a, b} instead of an OR of two filters.
            val df = DimensionFilter(sameDimension)
            orFilter.forEach { df.members.addAll((it as DimensionFilter).members) }
            df
        } else OrFilter().also { f -> orFilter.forEach { f.add(it) } }

        val queryBuilder = QueryBuilder(cube)
        val query = queryBuilder.query

        queryBuilder.addFilter(computingWorkspace.computingLevel.filter)

        // cmdFilter is whatever addFilter left on the query; when present, a row must satisfy both
        // it and the unit filter.
        val cmdFilter = query.filter
        queryBuilder.query.filter = if (cmdFilter != null) AndFilter().also { it.add(cmdFilter); it.add(factorFilter) } else factorFilter

        //用于填充RowKey
        for (dim in cube.dimensions)
            query.dimensions.add(dim)

        // The row index gives each row's position in the main cube, carried into CalcUnitFactor.
        query.includeRowIndexField = true

        this._query = query

        // The stored filter exists only when dynamic calculation is enabled; otherwise no row is
        // screened.
        _storedFilter = if (!dynamicCalcEnabled) null
        else AggShieldRuleFilterBuilder(computingWorkspace.cube).let { it.scanForLambda(units, computingWorkspace.computingLevel.filter); it.storedFilter }

        _querySession = if (this.isClosed) null
        else this.computingWorkspace.cubeWorkspace.createQuerySession(this._query, true)
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>>> {
        // Requires an open session; a task closed in init would fail here.
        val querySession = this._querySession!!

        val queryReader = querySession.createReader()

        //RowKey建筑器
        val fields = with(queryReader.selectFields) { Array(count - 1) { this[it] as IDimensionSelectField } }
        val cube = this.computingWorkspace.cube
        val reader = RowKeyReader(cube, fields)
        val dimensionCount = cube.dimensions.count

        val rowIndexField = queryReader.selectFields[RowIndexSelectField.fieldName] as IRowIndexSelectField

        val iterator = queryReader as IIterator

        // The reader is wrapped with 512 preallocated entries; the lambda builds each entry from
        // the current row's member indexes and row index.
        val iterator2 = BatchResourceIterator(iterator, Array(512){ KeyValueEntry(SimpleRowKey(cube), -1L) }) { _ ->
            val array = IntArray(dimensionCount)
            reader.fill(array)
            KeyValueEntry<SimpleRowKey, Long>(SimpleRowKey(cube, array), rowIndexField.current)
        }
        return queryReader to iterator2 as IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>>
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (queryReader, source) = createSource()//将每一行的原始数据提供给factor
        // Each run screens rows with its own copy of the stored filter.
        val storedFilter = _storedFilter?.clone()//用于确认某行数据是否需要计算

        queryReader.use {
            //targetList在所有ComputingTask之间共享，每个任务各自创建writer写入
            val tempInputRowList = computingWorkspace.sharedResourceContainer.targetList.createWriter()
            val continueToken = CancellableToken.continueToken

            // Stops at the end of the data or on cancellation; the writer is flushed in either
            // case.
            while (source.next() && continueToken.canContinue()) {
                val (targetKey, targetKeyIndexAtMainCube) = source.current

                if (storedFilter != null && !storedFilter.match(targetKey))
                    continue

                // The target key picks the owning unit, whose sequence is recorded with the row.
                val unit = _map.findUnitByTarget(targetKey)
                val row = CalcUnitFactor(targetKey, unit.unitSequence, targetKeyIndexAtMainCube, -1, null)
                tempInputRowList.add(row)
            }
            tempInputRowList.flush()
        }
    }

    override fun closeCore() {
        _querySession?.close()
    }

    override fun getLockTime(): Long {
        // Reports 0 when no session was opened.
        return _querySession?.lockTime ?: 0
    }
}
