package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

/**
 * Two-operand AND, where b is read only when a's word at the index is nonzero.
 */
internal class ImmutableAndBitmap2(private val a : IImmutableBitmap, private val b : IImmutableBitmap) : IImmutableBitmap {
    override fun get(index: Int): Long {
        val v1 = a[index]
        if (v1 == 0L)
            return 0
        return v1.and(b[index])
    }
}
