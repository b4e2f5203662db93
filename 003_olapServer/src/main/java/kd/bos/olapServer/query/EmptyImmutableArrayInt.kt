/*
 * Zero-length IImmutableArrayInt singleton whose length is always 0, so every get throws an
 * index-out-of-bounds exception built through Res.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res

@NotSupportPool
internal object EmptyImmutableArrayInt : IImmutableArrayInt {
    override fun get(index: Int): Int {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, length)
    }

    override val length: Int
        get() = 0
}
