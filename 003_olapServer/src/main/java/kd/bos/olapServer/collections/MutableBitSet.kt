/*
 * Mutable fixed-size bit sets whose create method picks a storage layout by size: one Long up to
 * 64 bits, two Longs up to 128 bits, and otherwise an array of (size-1)/64+1 Longs, so 130 bits
 * take 3 words.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit

internal abstract class MutableBitSet(val size: Int) : IImmutableListBoolean {
    companion object {
        fun create(size: Int, init: Boolean = false): MutableBitSet {
            // A true init sets all 64 bits of every word, including the bits at or above size in
            // the last word.
            val initLong: Long = if (init) -1L else 0L
            when {
                size < 0 -> throw NotSupportedException()
                size <= 64 -> return MutableBitSetOne(size, initLong)
                size <= 128 -> return MutableBitSetTwo(size, initLong, initLong)
                else -> {
                    val result: LongArray = LongArray((size-1)/64 +1) {initLong}
                    return MutableBitSetMore(size, result)
                }
            }
        }
    }

    override val count: Int
        get() = size

    abstract fun isEmpty(): Boolean

    abstract fun or(other: ImmutableBitSet)

    abstract fun and(other: ImmutableBitSet)

    abstract fun copyFrom(source: MutableBitSet)

    abstract fun setTrue(index: Int)

    abstract fun setFalse(index: Int)

    abstract override fun toString(): String

    /**
     * Lists the set indices in ascending order as text, for example {0,3,70}. Bit i is read from
     * word i/64 at position i%64.
     */
    protected fun toString(value: LongArray): String {
        val result = StringBuilder("{")
        for (i in 0 until size) {
            if (value[i/64].getBit(i%64)) {
                if (result.length>1) {
                    result.append(',')
                }
                result.append(i)
            }
        }
        result.append('}')
        return result.toString()
    }
}
