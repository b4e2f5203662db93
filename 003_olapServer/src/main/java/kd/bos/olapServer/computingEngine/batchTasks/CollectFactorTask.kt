/*
 * Gathers the factor values that a set of computing units depends on and writes each one to the
 * shared target list. The constructor collects the distinct factors of the units and turns them
 * into one query over every cube dimension plus the main measure; its filter is an OR of one AND
 * per factor. When dynamic calculation is on, it also builds a stored filter from aggregation
 * shield rules. At execution, query rows become row-key/value entries, the subclass maps them to
 * factor/unit pairs, and each pair that passes the stored filter becomes a CalcUnitFactor row.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.util.LinkedHashSet

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer.tools.Res

internal abstract class CollectFactorTask(protected val computingWorkspace: ComputingWorkspace,
                                          protected val units: UnitDependencyMapperContainer.UnitContainer,
                                          private val isSimpleFilter: Boolean) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession?
    private val _storedFilter: StoredFilter?

    init {
        // A LinkedHashSet drops duplicate factor data while keeping first-seen order, so each
        // distinct factor yields one AND branch.
        val factors = getFactors(units)
        val dims = computingWorkspace.cube.dimensions
        val orFilter = OrFilter()
        // With no factors the task closes itself, so isClosed is true below and no query session
        // is opened.
        if (factors.isEmpty())
            close()
        for (factor in factors) {
            val andFilter = AndFilter()
            val count = factor.count
            // Position i of the factor pairs with dimension i; for a factor [3, -1], dimension 0
            // is limited to its member 3 and dimension 1 goes to the else branch.
            for (i in 0 until count) {
                val dim = dims[i]
                val factorMemberIndex = factor[i]
                if (factorMemberIndex > -1) {
                    andFilter.add(In(dim, dim.members[factorMemberIndex]))
                } else {
                    // A negative member index falls back to the computing level's filter for that
                    // dimension; if there is none, the dimension stays unrestricted in this
                    // branch.
                    val filter = computingWorkspace.computingLevel.filter[dim]
                    if (filter != null)
                        andFilter.add(In(dim, *filter.toTypedArray()))
                }
            }
            orFilter.add(andFilter)
        }
        val query = Query()
        query.filter = orFilter
        query.includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
        for (dim in computingWorkspace.cube.dimensions)
            query.dimensions.add(dim)
        query.measures.add(computingWorkspace.mainMeasure)
        _query = query
        // The stored filter exists only when dynamic calculation is enabled; otherwise every
        // collected target is kept.
        _storedFilter = if (!dynamicCalcEnabled)
            null
        else
            AggShieldRuleFilterBuilder(computingWorkspace.cube).apply {
                scanForLambda(units, computingWorkspace.computingLevel.filter)
            }.storedFilter
        _querySession = if (isClosed) null else DynamicCalcQuerySessionBuilder.createQuerySession(computingWorkspace.cubeWorkspace, computingWorkspace.resourcePool, _query,
                true, isSimpleFilter)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (queryReader, source) = createSource()
        // Each execution matches against its own clone of the stored filter.
        val storedFilter = _storedFilter?.clone()
        queryReader.use { _ ->
            val targetListWriter = computingWorkspace.sharedResourceContainer.targetList.createWriter()
            val continueToken = CancellableToken.continueToken
            // The loop ends when rows run out or the task is cancelled; either way, the rows
            // written so far are flushed.
            while (source.next() && continueToken.canContinue()) {
                val factor = source.getFactorUnit().factor
                // A factor that is itself a target is rejected with a runtime exception naming the
                // target key.
                if (factor.isTarget())
                    throw Res.getRuntimeException(Res.CollectFactorTask_1, source.getTargetKey())

                if (storedFilter != null) {
                    val targetKey = source.getTargetKey()
                    if (!storedFilter.match(targetKey))
                        continue
                }
                val row = CalcUnitFactor(source.getTargetKey(), source.getFactorUnit().unitSequence, source.getTargetKeyIndexAtMainCube(), source.getFactorUnit().factor.id, source.getValue())
                targetListWriter.add(row)
            }
            // Buffered rows reach the target list only on flush, which happens before the reader
            // is closed by use.
            targetListWriter.flush()
        }
    }

    private fun createSource(): Pair<IQueryReader, IKeyUnitPairIterator> {
        val queryReader = _querySession!!.createReader()
        // every select field except the last one (the measure) is a dimension field
        val reader = RowKeyReader(computingWorkspace.cube, queryReader.selectFields.let { Array(it.count - 1) { i -> it[i] as IDimensionSelectField } })
        val measureField = queryReader.selectFields[computingWorkspace.mainMeasure.name] as IMeasureSelectField
        // Each row gets a fresh SimpleRowKey filled from the dimension fields and paired with the
        // current main-measure value.
        val rowsItr = ReferenceMapIterator2(queryReader) {
            val item = SimpleRowKey(reader.cube)
            reader.fill(item.array)
            KeyValueEntry(item, measureField.current)
        }
        // The reader is returned alongside the source so the caller can close it; executeJobCore
        // does this through use.
        return queryReader to createSourceCore(rowsItr)
    }

    protected abstract fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator

    private fun getFactors(units: Iterable<IComputingUnit>): Array<OverrideData> {
        val result = LinkedHashSet<OverrideData>()
        for (unit in units)
            for (factor in unit.factors)
                result.add(factor.data)

        return result.toTypedArray()
    }

    /**
     * Closes the query session only if the constructor opened one.
     */
    override fun closeCore() {
        _querySession?.close()
    }

    /**
     * Reports zero lock time when no session was opened.
     */
    override fun getLockTime(): Long
        = _querySession?.lockTime ?: 0
}
