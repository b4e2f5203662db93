/*
 * Intersects two cell scopes, each given either as per-dimension member filters or as
 * per-dimension overridden member positions, giving a scope with only the cells in both. The
 * public and returns whichever operand is already empty. Otherwise it picks one of three private
 * helpers by the concrete types of the pair. A mixed pair is reordered so the filter collection
 * comes first, and any other implementation throws. Each helper requires both operands to share
 * the same dimension collection, and returns the other operand unchanged when one side is empty or
 * has no overrides.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.query.models.DimensionFilter

/**
 * A scope of cells described per dimension, either by member filters or by overridden members.
 */
interface IDimensionFilterCollection {
    /**
     * True when no cell can lie in the scope.
     */
    val isEmptyScope: Boolean
}

infix fun IDimensionFilterCollection.and(o2: IDimensionFilterCollection): IDimensionFilterCollection
{
    val o1=this
    if(o1.isEmptyScope)
    {
        return o1
    }
    if(o2.isEmptyScope)
    {
        return o2
    }
    return when(o1)
    {
        is DimensionFilterCollection -> when(o2)
        {
            is DimensionFilterCollection -> filtersAndFilters(o1, o2)
            is OverrideData -> filtersAndOverrideData(o1, o2)
            else -> throw RuntimeException()
        }
        is OverrideData -> when(o2)
        {
            is DimensionFilterCollection -> filtersAndOverrideData(o2, o1)
            is OverrideData -> overrideDataAndOverrideData(o1, o2)
            else -> throw RuntimeException()
        }
        else -> throw RuntimeException()
    }
}

private fun filtersAndFilters(o1: DimensionFilterCollection, o2: DimensionFilterCollection): IDimensionFilterCollection
{
    require(o1.dimensions==o2.dimensions)

    if(o1.isEmpty())
    {
        return o2
    }
    if(o2.isEmpty())
    {
        return o1
    }

    val dimensions: DimensionCollection = o1.dimensions
    // Position by position, a null filter adds no restriction, so the other side's filter is
    // taken. When both are present, the member sets are intersected: {A,B,C} and {B,D} give {B}.
    val filters = Array<DimensionFilter?>(dimensions.count) {
        val f1 = o1.getByDimensionPosition(it)
        val f2 = o2.getByDimensionPosition(it)
        if (f1 == null)
        {
            f2
        }
        else if (f2 == null)
        {
            f1
        }
        else
        {
            f1.cloneWithoutFrozen().apply { members.retainAll(f2.members) }
        }
    }
    return DimensionFilterCollection.from(dimensions,filters)
}

private fun filtersAndOverrideData(filterCollection: DimensionFilterCollection, overrideData: OverrideData): IDimensionFilterCollection
{
    require(filterCollection.dimensions==overrideData.dimensions)

    return if(filterCollection.isEmpty())
    {
        overrideData
    }
    else if(overrideData.overrideCount==0)
    {
        filterCollection
    }
    else
    {
        val filters = arrayOfNulls<DimensionFilter>(filterCollection.dimensions.count)
        for(i in 0 until overrideData.count)
        {
            val f1 = filterCollection.getByDimensionPosition(i)
            // -1 marks a dimension without an override, so that dimension's filter passes through
            // as a clone, or stays null.
            if(overrideData[i]==-1)
            {
                filters[i] = f1?.clone()
            }
            else
            {
                val dim: Dimension = filterCollection.dimensions[i]
                // If the overridden member lies outside the existing filter, the dimension gets a
                // DimensionFilter with no members; for example, filter {A,B} with override C gives
                // an empty filter. Otherwise the dimension narrows to just the overridden member.
                if (f1 != null && !f1.members.contains(dim.members[overrideData[i]]))
                {
                    filters[i] = DimensionFilter(dim)
                }
                else
                {
                    filters[i] = DimensionFilter(dim).apply {
                        members.add(dim.members[overrideData[i]])
                    }
                }
            }
        }
        DimensionFilterCollection.from(filterCollection.dimensions,filters)
    }
}

private fun overrideDataAndOverrideData(o1: OverrideData, o2: OverrideData): IDimensionFilterCollection
{
    require(o1.dimensions==o2.dimensions)

    if(o1.overrideCount==0)
    {
        return o2
    }
    if(o2.overrideCount==0)
    {
        return o1
    }

    // Starts from o1's positions and merges in o2: -1 means not overridden, and positions that
    // differ become -2. Example: o1 [3,-1,5] and o2 [-1,2,4] give [3,2,-2] with override count 3,
    // because -2 is counted as an override.
    val arr = IntArray(o1.count){ o1[it] }
    for(i in 0 until o1.count)
    {
        if(o2[i]==-1)
        {
            continue
        }
        else if(o1[i]==-1)
        {
            arr[i] = o2[i]
        }
        else if(o1[i]!=o2[i])
        {
            //联立的条件交集为空
            arr[i] = -2
        }
    }
    return OverrideMultiData(o1.dimensions,arr,arr.count { it!= -1 })
}
