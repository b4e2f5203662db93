/*
 * Keeps a bit set in two longs: bits 0 to 63 live in f1, and bits 64 and above live in f2, shifted
 * down by 64. Combining works only with another two-long set, so or, and and copyFrom throw
 * NotSupportedException for any other kind of bit set.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

/**
 * 2 个 64 位的位集
 */
internal class MutableBitSetTwo(size :Int, private var f1:Long, private var f2:Long):MutableBitSet(size){
    /**
     * The set is empty when neither word has a bit set, whatever the size is.
     */
    override fun isEmpty(): Boolean {
        return f1 == 0L && f2 == 0L
    }

    override fun or(other: ImmutableBitSet) {
        if(other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 or other.f1
        f2 = f2 or other.f2
    }

    override fun and(other: ImmutableBitSet) {
        if(other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 and other.f1
        f2 = f2 and other.f2
    }

    override fun copyFrom(source: MutableBitSet) {
        if(source is MutableBitSetTwo) {
            f1 = source.f1
            f2 = source.f2
        } else {
            throw NotSupportedException()
        }
    }

    override fun get(index: Int): Boolean {
        if (index < 0) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        }
        // Indices below 64 read f1 directly and only higher indices are checked against size;
        // index 70, for example, reads bit 6 of f2.
        return if (index < 64) {
            f1.and(1L.shl(index)) != 0L
        } else {
            if (index >= size) {
                throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
            }
            f2.and(1L.shl(index - 64)) != 0L
        }
    }

    override fun setTrue(index: Int) {
        // The index is checked against size before a word is chosen; index 64 maps to bit 0 of f2.
        require(index in 0 until size)
        if (index < 64) {
            f1 = f1.setTrue(index)
        } else{
            f2 = f2.setTrue(index - 64)
        }
    }

    override fun setFalse(index: Int) {
        require(index in 0 until size)
        if (index < 64) {
            f1 = f1.setFalse(index)
        } else {
            f2 = f2.setFalse(index - 64)
        }
    }

    /**
     * Both words are handed to the base class formatter, low word first.
     */
    override fun toString(): String {
        return super.toString(longArrayOf(f1,f2))
    }
}
