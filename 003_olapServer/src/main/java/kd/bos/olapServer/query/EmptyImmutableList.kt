/*
 * Generic list whose count is always 0, so every get throws. The shared default instance is typed
 * with Any and holds no elements.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res

@NotSupportPool
internal class EmptyImmutableList<E> : IImmutableList<E> {

    companion object {
        val default = EmptyImmutableList<Any>()
    }

    override fun get(index: Int): E {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, count)
    }


    override val count: Int
        get() = 0
}
