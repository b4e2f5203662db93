/*
 * Bit set for sizes above 128 that stores bit i in word i/64 at position i%64, so index 70 lives
 * in word 1, bit 6. or, and and copyFrom work word by word and accept only an operand of the
 * matching multi-word type with the same size, throwing NotSupportedException otherwise. get,
 * setTrue and setFalse throw the Res exception for any index outside 0 until size.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetMore(size: Int, private var value: LongArray) : MutableBitSet(size) {

    /**
     * Every word is checked, so any set bit makes the set non-empty, including a bit above size
     * left by a true init.
     */
    override fun isEmpty(): Boolean {
        for (v in value) {
            if (v != 0L) {
                return false
            }
        }
        return true
    }

    override fun or(other: ImmutableBitSet) {
        if (other is ImmutableBitSetMore && size == other.size) {
            for (i in value.indices) {
                value[i] = value[i] or other.value[i]
            }
        } else {
            throw NotSupportedException()
        }
    }

    override fun and(other: ImmutableBitSet) {
        if (other is ImmutableBitSetMore && size == other.size) {
            for (i in value.indices) {
                value[i] = value[i] and other.value[i]
            }
        } else {
            throw NotSupportedException()
        }
    }

    /**
     * Copies the words into this set's own array instead of sharing source's array, so later
     * changes to either set do not affect the other.
     */
    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetMore && size == source.size) {
            for (i in value.indices) {
                value[i] = source.value[i]
            }
        } else {
            throw NotSupportedException()
        }
    }

    override fun get(index: Int): Boolean {
        if (index in 0 until size) {
            return (value[index/64] and (1L shl (index%64)))!= 0L
        } else {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        }
    }

    override fun setTrue(index: Int) {
        if (index in 0 until size) {
            value[index/64] = value[index/64].setTrue(index%64)
        } else {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        }
    }

    override fun setFalse(index: Int) {
        if (index in 0 until size) {
            value[index/64] = value[index/64].setFalse(index%64)
        } else {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        }
    }

    override fun toString(): String {
        return toString(value)
    }
}
