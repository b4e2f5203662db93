/*
 * Overrides exactly one dimension of a cube with one member position and answers -1 for every
 * other dimension. The constructor fixes count to the collection's dimension count and rejects a
 * zero count, a negative index or a negative member. Because of this, isEmptyScope is false for
 * every constructed instance.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.tools.Res

/**
 * A special implementation for the single-dimension overriding
 */
class OverrideSingleData(override val dimensions: DimensionCollection, private val overrideDimensionIndex: Int, private val newValue: Int) : OverrideData() {
    override val count: Int

    init {
        count = dimensions.count
        require(count > 0)
        require(overrideDimensionIndex >= 0)
        require(newValue >= 0)

    }

    override val isEmptyScope: Boolean
        get() = newValue == -2

    /**
     * Get position of member of the specified (dimensionIndex-th) dimension.
     * -1 means the dimension is not overridden; -2 means the overriding range is empty
     */
    override operator fun get(dimensionIndex: Int): Int {
        // Indexes outside 0 until count raise the Res out-of-bounds exception instead of answering
        // -1.
        if (dimensionIndex < 0 || dimensionIndex >= count) {
            throw Res.getIndexOutOfBoundsException(Res.OverrideSingleDataException_1, count)
        }

        return if (dimensionIndex == overrideDimensionIndex)
            newValue
        else
            -1
    }

    override val overrideCount: Int
        get() = 1

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        // A multi-dimension instance is equal only if it overrides one dimension, has the same
        // count and holds newValue at this instance's dimension.
        when (other) {
            is OverrideSingleData -> return this.overrideDimensionIndex == other.overrideDimensionIndex &&
                    count == other.count &&
                    this.newValue == other.newValue
            is OverrideMultiData -> return other.overrideCount == 1 &&
                    count == other.count &&
                    this.newValue == other.get(overrideDimensionIndex)
        }
        return false
    }

    /**
     * Mixes in count, index and member in the order OverrideMultiData uses for its single-override
     * case.
     */
    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + count
        result = 31 * result + overrideDimensionIndex
        result = 31 * result + newValue
        return result
    }

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        return OverrideDimensionGroup(intArrayOf(overrideDimensionIndex))
    }
}
