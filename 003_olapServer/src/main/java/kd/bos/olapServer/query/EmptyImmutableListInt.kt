/*
 * Int list whose count is always 0, so get throws for every index. The shared default instance can
 * be reused because it has no state.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res

@NotSupportPool
internal class EmptyImmutableListInt : IImmutableListInt {

    companion object {
        val default = EmptyImmutableListInt()
    }

    override fun get(index: Int): Int {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, count)
    }

    override val count: Int
        get() = 0
}
