/*
 * Turns a query and its optional filter into a row index iterator over a cube workspace, either
 * for one caller or shared across threads. Both paths create a QueryExecutionPlan from the row
 * count and the filter. Both also cache the members of dimension filters so they can be looked up
 * by dimension later. In the parallel path the plan is created once under a lock and then reused.
 * Small cubes also get one shared row index, while larger ones let each thread build its own.
 */
package kd.bos.olapServer.query

import java.util.HashMap

import kd.bos.olapServer.computingEngine.batchTasks.IntBatchLockedResourceIterator
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

internal class QuerySession(val workspace: AbstractCubeWorkspace,
                            val query: Query,
                            private val filter: Filter?) {

    constructor(workspace: AbstractCubeWorkspace,
                query: Query) : this(workspace, query, query.filter)

    fun build(res: TaskResourceContainer): IRowIndexIterator {
        val plan = QueryExecutionPlan(workspace.rowCount, filter)
        val result = plan.build(res)
        // The dimension filter cache is filled only after the plan is built, so
        // getDimensionFilterMembers returns null for every dimension before build.
        buildSelectFields()
        return result
    }

    private val top = query.top

    private val dimensionFilterMembersCache = HashMap<Dimension, Collection<Member>>()

    @Volatile
    private var _sharedQueryExecutionPlan: QueryExecutionPlan? = null

    private var _parallelSegmentLength = IntSpliterator.defaultSegmentLength

    @Volatile
    private var _sharedRowIndexItr: IRowIndexIterator? = null

    /**
     * Only a DimensionFilter at the top level or directly under an AndFilter is recorded, and
     * deeper ones are ignored. A later filter on the same dimension replaces an earlier one.
     */
    private fun buildSelectFields() {
        val filter = this.filter
        if (filter is DimensionFilter) {
            val dimension = filter.dimension
            val members = filter.members
            dimensionFilterMembersCache[dimension] = members
        } else if (filter is AndFilter) {
            var itr = filter.children.iterator()
            while (itr.hasNext()) {
                val c = itr.next()
                if (c is DimensionFilter) {
                    val dimension = c.dimension
                    val members = c.members
                    dimensionFilterMembersCache[dimension] = members
                }
            }
        }
    }

    fun getDimensionFilterMembers(dimension: Dimension): Collection<Member>? {
        return dimensionFilterMembersCache[dimension]
    }

    /**
     * Must be set before the first buildForParallel call, because the shared plan copies the value
     * only once, when it is created.
     */
    var parallelSegmentLength: Int
        get() = _parallelSegmentLength
        set(value) {
            if (value <= 0) {
                throw IllegalArgumentException("value error $value")
            }
            _parallelSegmentLength = value
        }

    fun buildForParallel(resProvider: ITaskResourceContainerProvider): IRowIndexIterator {
        if (top != 0L) {
            throw IllegalArgumentException("top value must equals zero.")
        }
        val plan = _sharedQueryExecutionPlan
                ?: synchronized(this) {
                    _sharedQueryExecutionPlan
                            ?: kotlin.run {
                                val qp2 = QueryExecutionPlan(workspace.rowCount, filter)
                                qp2.parallelSegmentLength = _parallelSegmentLength
                                buildSelectFields()
                                // small cubes share one row index built once for all threads
                                if (workspace.rowCount < 10_000_000) {
                                    val queryResContainer = resProvider.sharedResourceContainer
                                    _sharedRowIndexItr = qp2.build(queryResContainer)
                                }
                                // _sharedRowIndexItr is written before this volatile field, so a
                                // thread that sees the plan without taking the lock also sees the
                                // shared iterator.
                                _sharedQueryExecutionPlan = qp2
                                qp2
                            }
                }
        val sharedRowIndexItr = this._sharedRowIndexItr
        // Null here means the cube had 10,000,000 rows or more, so each thread builds its own
        // iterator from its own resource container.
        return if (sharedRowIndexItr == null) {
            val queryResContainer = resProvider.currentThreadResourceContainer
            plan.buildForParallel(queryResContainer)
        } else {
            IntBatchLockedResourceIterator(sharedRowIndexItr)
        }
    }
}
