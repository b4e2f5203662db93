/*
 * Fixed-number map with no entries, where a lookup by position returns -1 and a lookup by fixed
 * number always throws an index-out-of-bounds exception.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.storages.IImmutableFixedNumberMap
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res

@NotSupportPool
internal object  EmptyImmutableFixedNumberMap : IImmutableFixedNumberMap {

    override fun tryGetFixedNumberByPosition(position: Int): Int {
        return -1
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, fixedNumber, 0)
    }
}
