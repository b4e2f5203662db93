/*
 * Stores one override value for each cube dimension in an array, where -1 leaves the dimension
 * alone, a non-negative value is the replacing member position and -2 marks an empty scope.
 * Equality and hashing are written so that an instance overriding exactly one dimension matches an
 * OverrideSingleData with the same dimension and member.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.DimensionCollection

/**
 * Implementation of OverrideData for multi-dimension overriding
 */
class OverrideMultiData(
    override val dimensions: DimensionCollection,
    private val overrideArray: IntArray,
    override val overrideCount: Int
) : OverrideData() {

    constructor(dimensions: DimensionCollection, overrideArray: IntArray) : this(dimensions, overrideArray, getOverrideCount(overrideArray))

    companion object {

        // Counts every entry other than -1, so -2 entries are included; for [-1, 4, -2] the count
        // is 2.
        private fun getOverrideCount(overrideArray: IntArray): Int {
            var overrideCount = 0
            for (i in overrideArray) {
                if (i != -1)
                    overrideCount++
            }
            return overrideCount
        }

        // Returns the first non-negative entry as (dimension index, member position), for example
        // (1, 4) for [-1, 4, -1], and throws NotSupportedException if there is none.
        private fun getSingleDimensionIndex(overrideArray: IntArray): Pair<Int, Int> {
            for (i in overrideArray.indices) {
                val value = overrideArray[i]
                if (value >= 0)
                    return Pair(i, value)
            }
            throw NotSupportedException()
        }
    }

    override val count: Int
        get() = overrideArray.size

    /**
     * Get if the specified (dimensionIndex-th) dimension is an overridden dimension.
     *
     * @param dimensionIndex index of a dimension used in cube etc /Asset/Product
     * @return the overriding member position or -1 or -2
     */
    override operator fun get(dimensionIndex: Int): Int {
        return overrideArray[dimensionIndex]
    }

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        // Fills the group with the indexes of non-negative entries in ascending order; for [-1, 4,
        // 7] the group is [1, 2].
        val overrideDimIndexes = IntArray(overrideCount)

        var i = 0
        for (j in overrideArray.indices) {
            if (overrideArray[j] >= 0) {
                overrideDimIndexes[i++] = j
            }
        }
        return OverrideDimensionGroup(overrideDimIndexes)
    }

    /**
     * return true if overridden member filter is empty
     */
    override val isEmptyScope: Boolean
        get() = overrideArray.contains(-2)

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false

        when (other) {
            is OverrideMultiData -> return overrideArray.contentEquals(other.overrideArray)
            is OverrideSingleData -> return if (overrideCount == 1) {
                val (first, second) =  getSingleDimensionIndex(overrideArray)
                val overrideDimensionIndex = first
                val newValue = second
                newValue == other.get(overrideDimensionIndex)
            } else
                false
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 1
        // With a single override the hash mixes in size, index and member in the same order as
        // OverrideSingleData.hashCode, so objects that are equal across the two classes hash
        // alike.
        if (overrideCount == 1) {
            val (first, second) = getSingleDimensionIndex(overrideArray)
            val overrideDimensionIndex = first
            val newValue = second
            result = 31 * result + overrideArray.size
            result = 31 * result + overrideDimensionIndex
            result = 31 * result + newValue
        } else {
            // Otherwise every index and its value are mixed in.
            for (index in overrideArray.indices) {
                result = result * 31 + index
                result = result * 31 + overrideArray[index]
            }
        }
        return result
    }


}
