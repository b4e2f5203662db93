/*
 * Compiles a query filter tree into a tree of task nodes and hands out row-index iterators for
 * serial or parallel reading. createTaskNode maps each Or, And and Dimension filter to a node that
 * builds its children recursively. Each node can produce an index scanner, which narrows the
 * ranges to visit, and a bitmap from the same TaskResourceContainer. build makes a fresh node tree
 * on every call, while buildForParallel reuses one root created as a side effect of the lazy
 * spliterator. parallelSegmentLength therefore only takes effect if it is set before the first
 * buildForParallel call.
 */
package kd.bos.olapServer.query

import java.util.ArrayList

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.NumberSetFilter
import kd.bos.olapServer.common.bitCountToLongCount
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

internal class QueryExecutionPlan {
    private val rowCount: Int
    private val longCount: Int
    private val filter: Filter?
    private val _spliterator: IntSpliterator by lazy { createSpliterator() } // 并行读取支持
    private fun createSpliterator(): IntSpliterator = run {

        if (filter == null) {
            // Without a filter the split runs over rows; with one it runs over longCount units,
            // the same range the serial path scans.
            IntSpliterator(rowCount, _parallelSegmentLength)
        }
        else {
            // The lazy block is the only place that sets this root, which ParallelRowIndexIterator
            // later receives.
            _rootNode = createTaskNode(filter)

            IntSpliterator(longCount, _parallelSegmentLength)
        }
    }
    /**
     * Read only when the lazy spliterator is first created, so it is already initialised then,
     * even though it is declared later.
     */
    private var _parallelSegmentLength: Int = // 并行读取支持
            IntSpliterator.defaultSegmentLength
    private var _rootNode: ITaskNode? = null

    constructor(workspace: AbstractCubeWorkspace, filter: Filter?) {
        this.rowCount = workspace.rowCount
        this.longCount = bitCountToLongCount(rowCount)

        this.filter = filter
    }

    constructor(
            rowCount: Int,
            filter: Filter?
    ) {
        this.rowCount = rowCount
        this.longCount = bitCountToLongCount(rowCount)

        this.filter = filter
    }

    /**
     * Changing this after the spliterator exists has no effect, because the lazy value is kept.
     */
    var parallelSegmentLength: Int // 并行读取支持
        get() = _parallelSegmentLength
        set(value) {
            // Zero or negative segment lengths are refused, and the previous value stays in place.
            if (value <= 0)
                throw IllegalArgumentException("value error $value")

            _parallelSegmentLength = value
        }

    fun build(res: TaskResourceContainer): IRowIndexIterator { // 串行访问
        // The null-filter check comes first, so a plan with no filter and zero rows returns
        // AllRowIndexIterator(0) here, not Empty.
        if (filter == null) {
            return AllRowIndexIterator(rowCount)
        } else if (rowCount == 0) {
            return IRowIndexIterator.Empty
        } else {
            // A new node tree is built per call, independent of _rootNode, so repeated serial
            // builds don't share scanners or bitmaps.
            val rootTaskNode = createTaskNode(filter)
            // The scanner covers longCount units starting at 0 and is paired with the bitmap of
            // the same node tree inside ValidValueIterator.
            val rangeIndexes = IndexIterator(
                    rootTaskNode.createIndexScanner(res),
                    0,
                    longCount)

            return RowIndexIterator(
                    ValidValueIterator(rootTaskNode.createBitmap(res), rangeIndexes)
            )
        }
    }

    fun buildForParallel(res: TaskResourceContainer): IRowIndexIterator { // 并行访问
        if (rowCount == 0) {
            return IRowIndexIterator.Empty
        }
        else if (filter == null) {
            return AllRowParallelIndexIterator(_spliterator)
        } else {

            // Kotlin evaluates arguments left to right, so reading _spliterator first runs the
            // lazy block that sets _rootNode. Placing _rootNode!! before it would throw a
            // NullPointerException on the first call.
            return ParallelRowIndexIterator(res, _spliterator, _rootNode!!)
        }
    }

    /**
     * Called recursively through TaskNode.add, so a nested filter becomes a node tree of the same
     * shape. Any other Filter subtype, at any depth, raises NotSupportedException.
     */
    private fun createTaskNode(filter: Filter): ITaskNode {
        if (filter is OrFilter) {
            return OrTaskNode(filter)
        }

        if (filter is AndFilter) {
            return AndTaskNode(filter)
        }

        if (filter is DimensionFilter) {
            return DimensionTaskNode(filter)
        }

        throw NotSupportedException()
    }

    interface ITaskNode {
        fun createIndexScanner(res: TaskResourceContainer): IIndexScanner
        fun createBitmap(res: TaskResourceContainer): IImmutableBitmap
    }

    /**
     * Inner so that add can reach the outer createTaskNode. Subclasses fill childList from their
     * init blocks, which run after this constructor has created the list.
     */
    private abstract inner class TaskNode<T : Filter>(val filter: T) : ITaskNode {
        private val childList = ArrayList<ITaskNode>()

        fun getChildren(): List<ITaskNode> {
            return childList
        }

        protected fun add(filter: Filter) {
            childList.add(createTaskNode(filter))
        }
    }

    private inner class OrTaskNode(filter: OrFilter) : TaskNode<OrFilter>(filter) {
        override fun createIndexScanner(res: TaskResourceContainer): IIndexScanner {
            return OrIndexScanner(
                    Array(getChildren().size, { getChildren()[it].createIndexScanner(res) })
            )
        }

        override fun createBitmap(res: TaskResourceContainer): IImmutableBitmap {
            // Exactly two children get the fixed two-operand bitmap; any other count, including
            // one or zero, uses the array form.
            if (getChildren().size == 2) {
                return ImmutableOrBitmap2(getChildren()[0].createBitmap(res), getChildren()[1].createBitmap(res))
            } else {
                return ImmutableOrBitmap(Array(getChildren().size, { getChildren()[it].createBitmap(res) }))
            }
        }

        init {
            for (child in filter.children) {
                add(child)
            }
        }
    }

    private inner class AndTaskNode(filter: AndFilter) : TaskNode<AndFilter>(filter) {

        override fun createIndexScanner(res: TaskResourceContainer): IIndexScanner {
            return AndIndexScanner(
                    Array(getChildren().size, { getChildren()[it].createIndexScanner(res) })
            )
        }

        override fun createBitmap(res: TaskResourceContainer): IImmutableBitmap {
            if (getChildren().size == 2) {
                return ImmutableAndBitmap2(getChildren()[0].createBitmap(res), getChildren()[1].createBitmap(res))
            } else {
                return ImmutableAndBitmap(Array(getChildren().size, { getChildren()[it].createBitmap(res) }))
            }
        }


        init {
            for (child in filter.children) {
                add(child)
            }
        }
    }

    private inner class DimensionTaskNode(filter: DimensionFilter) : TaskNode<DimensionFilter>(filter) {
        /**
         * The scanner side uses a higher limit than the bitmap side: from maxMembersCount members
         * on, it scans everything and leaves the narrowing to the bitmap built by createBitmap.
         */
        override fun createIndexScanner(res: TaskResourceContainer): IIndexScanner {
            val members = filter.members
            val membersItr = members.iterator()

            val size = members.size
            when (size) {
                0 -> return EmptyQueryBitmap.default.indexScanner
                1 -> return res.getQueryBitmap(filter.dimension, membersItr.next()).indexScanner
                else -> {
                    // For example, 500 members give an OR of 500 scanners, while 2000 members fall
                    // through to AllValidQueryBitmap.
                    if (size < maxMembersCount) {
                        return OrIndexScanner(
                                Array(size) { res.getQueryBitmap(filter.dimension, membersItr.next()).indexScanner }
                        )
                    } else {
                        return AllValidQueryBitmap().indexScanner
                    }
                }
            }
        }

        /**
         * Below minMembersCount members the bitmap is an OR of per-member bitmaps. From 7 members
         * on, it becomes a whitelist of member positions applied to the dimension list.
         */
        override fun createBitmap(res: TaskResourceContainer): IImmutableBitmap {
            val members = filter.members
            val membersItr = members.iterator()

            val size = members.size
            when (size) {
                0 -> return EmptyQueryBitmap.default
                1 -> return res.getQueryBitmap(filter.dimension, membersItr.next())
                else -> {
                    if (size < minMembersCount) {
                        return ImmutableOrBitmap(
                                Array(size) { res.getQueryBitmap(filter.dimension, membersItr.next()) })
                    } else {
                        // Capacity passed to NumberSetFilter: 10001 or more members use 1024*1024,
                        // fewer use 16384, so 8 members get 16384.
                        val staticCount =
                                if (size > 10000)
                                    1024 * 1024
                                else
                                    1024 * 16

                        val matcher = NumberSetFilter(staticCount)
                        // The iterator is still unconsumed in this branch, so every member's
                        // position is added.
                        membersItr.forEach { matcher.add(it.position) }

                        return VirtualImmutableListLong(
                                res.getDimensionList(filter.dimension), matcher.whiteListFilter)
                    }
                }
            }
        }
    }

    /**
     * minMembersCount bounds the OR-of-bitmaps form in createBitmap, and maxMembersCount bounds
     * the OR-of-scanners form in createIndexScanner. As a result, 7 to 1023 members combine
     * scanners but use a whitelist bitmap.
     */
    companion object {

        private const val minMembersCount = 7
        private const val maxMembersCount = 1024
    }
}
