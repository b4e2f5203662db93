/*
 * Hash-map entry list with no entries, whose count is 0. Reading an entry's hashcode or next link
 * at any index throws an index-out-of-bounds exception through Res.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res

@NotSupportPool
internal object  EmptyImmutableListHashMapEntry : IImmutableListHashMapEntry
{
    override fun getEntryHashcode(index: Int): Int {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, count)
    }

    override fun getEntryNext(index: Int): Int {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, count)
    }

    override val count: Int
        get() = 0

}
