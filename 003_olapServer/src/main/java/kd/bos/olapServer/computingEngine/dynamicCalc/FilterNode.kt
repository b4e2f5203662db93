/*
 * Builds a tree of And, Or and dimension nodes over a query filter, recursing into children from
 * the constructor. Each node ends with one match bitmap per dimension, indexed by dimension
 * position. It also holds a rebuilt filter of the same shape in which dynamic-calc members bring
 * along the factors of their expressions. And nodes intersect their children's bitmaps and Or
 * nodes unite them. Any other filter type throws RuntimeException.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.util.BitSet

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.query.match.AbstractMatchBitmap
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.ContainerFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter

class FilterNode(private val cube:Cube, dimensionCount: Int, sourceFilter: Filter, includeDynamicMemberWhenNullFilter: Boolean) {
    private val _expandedFilter: Filter
    private lateinit var _memberItems: Array<AbstractMatchBitmap>//每个维度上，所有“依赖成员”的 全局序号bitset

    val expandedFilter get() = _expandedFilter

    fun getBitmap(dimPosition: Int) = _memberItems[dimPosition]

    private fun initMemberItems(filter: DimensionFilter) {
        // The bitmap holds the source members' positions only; factors added by expandedDimFilter
        // appear in the rebuilt filter but not here.
        val bitSet = BitSet(filter.members.size)
        filter.members.forEach { bitSet.set(it.position) }
        _memberItems[filter.dimension.position] = AbstractMatchBitmap.create(bitSet)
    }

    private fun expandedDimFilter(sourceDimFilter: DimensionFilter): DimensionFilter {
        val dimension = sourceDimFilter.dimension
        val expandedDimensionFilter = DimensionFilter(dimension)
        sourceDimFilter.members.forEach { member ->
            if (member.storageType == MemberStorageTypes.DynamicCalc) {
                // A dynamic-calc member is expanded to each factor of its expression followed by
                // the member itself, so the rebuilt filter asks for its inputs as well as for it.
                member.expandedExpression.factors.forEach {
                    expandedDimensionFilter.members.add(it.factor)
                }
                expandedDimensionFilter.members.add(member)
            } else {
                expandedDimensionFilter.members.add(member)
            }
        }
        return expandedDimensionFilter
    }

    /**
     * Intersects this node's bitmap on every dimension with the child's and appends the child's
     * rebuilt filter, so _memberItems must already be assigned when this runs.
     */
    private fun and(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other._memberItems

        for (i in 0 until _memberItems.size) {
            _memberItems[i] = _memberItems[i].and(otherItems[i])
        }

        newContainer.add(other._expandedFilter)
    }

    private fun or(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other._memberItems
        for (i in 0 until _memberItems.size) {
            var bitmap = _memberItems[i]
            var otherBitmap = otherItems[i]

            // A StoredFullBitmap paired with a MatchBitmap goes through the helper below in either
            // order; every other pair uses the bitmap's own or.
            _memberItems[i] = if (bitmap is AbstractMatchBitmap.StoredFullBitmap && otherBitmap is AbstractMatchBitmap.MatchBitmap) {
                or(bitmap, otherBitmap, cube.dimensions[i].members)
            }
            else if (bitmap is AbstractMatchBitmap.MatchBitmap && otherBitmap is AbstractMatchBitmap.StoredFullBitmap) {
                or(otherBitmap, bitmap, cube.dimensions[i].members)
            }
            else {
                _memberItems[i].or(otherItems[i])
            }
        }
        newContainer.add(other._expandedFilter)
    }

    /**
     * Example: stored members at positions 0 and 1, dynamic-calc member at 2. With y = {2} the
     * result is {0, 1} or-ed with {2}; with y = {1}, x is returned unchanged.
     */
    private fun or(x:AbstractMatchBitmap.StoredFullBitmap, y:AbstractMatchBitmap.MatchBitmap, members: MemberCollection):AbstractMatchBitmap
    {
        var index = y.nextSetBit(0);
        while (index >= 0) {
            var member = members[index]
            if (member.storageType.isDynamicCalc()) {
                var storedFullBitSet = createStoredFullBitset(members)
                return AbstractMatchBitmap.create(storedFullBitSet).or(y);
            }
            index = y.nextSetBit(index + 1);
        }
        return x;
    }

    private fun createStoredFullBitset(members: MemberCollection): BitSet {
        val bitSet = BitSet()
        for(mem in members){
            if(mem.storageType.isStored()){
                bitSet.set(mem.position)
            }
        }
        return bitSet
    }

    init {
        var initBitmap =
        if (includeDynamicMemberWhenNullFilter) {
            AbstractMatchBitmap.FullBitmap
        } else {
            AbstractMatchBitmap.StoredFullBitmap
        }

        if (sourceFilter is OrFilter) {
            val newContainer = OrFilter()
            if (sourceFilter.hasChildren) {
                // An Or with children starts from EmptyBitmap on every dimension and ors in each
                // child in turn.
                _memberItems = Array(dimensionCount) { AbstractMatchBitmap.EmptyBitmap }
                var children = sourceFilter.children
                while(children.hasNext()){
                    var child = children.next()
                    or(newContainer, FilterNode(cube, dimensionCount, child, includeDynamicMemberWhenNullFilter))
                }
            }
            else {
                // An Or with no children gets the initial bitmap and an empty OrFilter.
                _memberItems = Array(dimensionCount) { initBitmap }
            }
            _expandedFilter = newContainer
        }
        else if (sourceFilter is AndFilter) {
            // An And starts from the initial bitmap, so with no children it constrains nothing.
            _memberItems = Array(dimensionCount) { initBitmap }
            val newContainer = AndFilter()
            if (sourceFilter.hasChildren) {
                var children = sourceFilter.children
                while(children.hasNext()){
                    var child = children.next()
                    and(newContainer, FilterNode(cube, dimensionCount, child, includeDynamicMemberWhenNullFilter))
                }
            }
            _expandedFilter = newContainer
        }
        else if(sourceFilter is DimensionFilter) {
            _memberItems = Array(dimensionCount) { initBitmap }
            _expandedFilter = expandedDimFilter(sourceFilter)
            initMemberItems(sourceFilter)
        }
        else {
            throw RuntimeException("Not Support Filter: $sourceFilter")
        }
    }
}
