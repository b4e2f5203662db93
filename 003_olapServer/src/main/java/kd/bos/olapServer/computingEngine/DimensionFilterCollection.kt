/*
 * Holds at most one member filter per dimension, in an array indexed by dimension position with
 * null for dimensions left unfiltered, and exposes the non-null entries as a read-only Collection.
 * size is the count of non-null slots, and iteration skips the null ones in position order.
 * Instances are built through the two from factories or, for an empty collection, the no-argument
 * constructor.
 */
package kd.bos.olapServer.computingEngine

import java.util.NoSuchElementException

import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.query.models.DimensionFilter

class DimensionFilterCollection private constructor(
        val dimensions: DimensionCollection,
        private val _itemsByDimIndex: Array<DimensionFilter?>,
        override val size: Int
) : Collection<DimensionFilter>, IDimensionFilterCollection {

    init {
        // size can't exceed the slot count; the factories pass the number of non-null slots.
        require(size in 0..(_itemsByDimIndex.size))
    }

    constructor() : this(DimensionCollection(emptyArray(), ""), emptyArray(), 0)

    /**
     * True when some dimension is filtered to no members at all, so no cell can match; an empty
     * collection never counts as an empty scope.
     */
    override val isEmptyScope: Boolean get() {
        if (size > 0) {
            val filterItemList = this._itemsByDimIndex
            for (filter in filterItemList) {
                if (null != filter && filter.members.isEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    override fun isEmpty(): Boolean {
        return size == 0
    }

    override fun iterator(): Iterator<DimensionFilter> {
        return Itr(_itemsByDimIndex)
    }

    operator fun contains(dimension: Dimension): Boolean {
        return getByDimensionPosition(dimension.position) != null
    }

    override operator fun contains(element: DimensionFilter): Boolean {
        return _itemsByDimIndex.contains(element)
    }

    override fun containsAll(elements: Collection<DimensionFilter>): Boolean {
        return _itemsByDimIndex.filterNotNull().containsAll(elements)
    }

    operator fun get(dimension: Dimension): DimensionFilter? {
        return getByDimensionPosition(dimension.position)
    }

    fun getByDimensionPosition(dimensionPosition: Int): DimensionFilter? {
        // Positions past the array, such as any position on the empty collection, yield null
        // rather than throwing.
        return if (dimensionPosition < _itemsByDimIndex.size) _itemsByDimIndex[dimensionPosition] else null
    }

    fun getDimensionNames(): Iterable<String> {
        return map { it.dimension.name }
    }

    companion object {

        /**
         * Several items naming the same dimension are merged into one DimensionFilter. Example:
         * items A:[x], B:[y], A:[z] give size 2, with A holding x and z. Filters are frozen only
         * after all items have been added.
         */
        fun from(dims: DimensionCollection, filters: List<DimensionFilterItem>): DimensionFilterCollection {
            val items = arrayOfNulls<DimensionFilter>(dims.count)
            var size = 0
            for (filter in filters) {
                val dim = dims[filter.name]
                val members = dim.members
                var item = items[dim.position]
                if (item == null) {
                    item = DimensionFilter(dim)
                    items[dim.position] = item
                    ++size
                }
                for (m in filter.values) {
                    item.members.add(members[m])
                }
            }
            items.forEach { it?.freeze() }
            return DimensionFilterCollection(dims, items, size)
        }

        fun from(dimensions: DimensionCollection, filterArray: Array<DimensionFilter?>): DimensionFilterCollection {
            // Counts non-null slots so that size agrees with what the iterator yields.
            return DimensionFilterCollection(dimensions, filterArray, filterArray.sumBy { if (it == null) 0 else 1 })
        }
    }

    private class Itr(private val items: Array<DimensionFilter?>) : Iterator<DimensionFilter> {

        /**
         * Index of the next slot to return; hasNext moves it forward onto a non-null slot or to
         * the end.
         */
        private var cursor = 0

        init {
            // Moves the cursor past leading null slots before the first next call.
            hasNext()
        }

        override fun hasNext(): Boolean {
            var i = cursor
            while (i < items.size) {
                if (items[i] != null) {
                    cursor = i
                    return true
                }
                i++
            }
            cursor = i
            return false
        }

        override fun next(): DimensionFilter {
            val i = cursor
            if (i >= items.size) {
                throw NoSuchElementException()
            }
            cursor = i + 1
            return items[i] as DimensionFilter
        }
    }
}
