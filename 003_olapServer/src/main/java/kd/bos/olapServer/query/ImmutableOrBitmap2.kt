package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

/**
 * Two-operand OR, where b is read only when a's word is not already -1.
 */
internal class ImmutableOrBitmap2(private val a : IImmutableBitmap, private val b : IImmutableBitmap) : IImmutableBitmap {
    override fun get(index: Int): Long {
        val v1 = a[index]
        if (v1 == -1L)
            return -1
        return v1.or(b[index])
    }
}
