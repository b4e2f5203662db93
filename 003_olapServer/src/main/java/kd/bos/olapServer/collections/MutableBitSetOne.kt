/*
 * Bit set of up to 64 bits held in a single Long, with bit i at position i. or and and accept only
 * the single-word immutable type and combine its f1 word without comparing sizes. copyFrom accepts
 * only another MutableBitSetOne.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetOne(size: Int, private var bits: Long) : MutableBitSet(size) {

    override fun isEmpty(): Boolean {
        return bits == 0L
    }

    override fun or(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) {
            throw NotSupportedException()
        }
        bits = bits or other.f1
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) {
            throw NotSupportedException()
        }
        bits = bits and other.f1
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetOne) {
            bits = source.bits
        } else{
            throw NotSupportedException()
        }
    }

    override fun get(index: Int): Boolean {
        if (index in 0 until size) {
            // For example, index 5 with bits 0b100000 gives a non-zero mask, so the result is
            // true.
            return bits and (1L shl index) != 0L
        } else {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        }
    }

    override fun setTrue(index: Int) {
        // Unlike get, an out-of-range index here fails through require with
        // IllegalArgumentException rather than the Res exception.
        require(index in 0 until size)
        bits = bits.setTrue(index)
    }

    override fun setFalse(index: Int) {
        require(index in 0 until size)
        bits = bits.setFalse(index)
    }

    override fun toString(): String {
        return toString(longArrayOf(bits))
    }
}
