/*
 * Read-only member bitmap that answers queries over its immutable segment indexes.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap

internal class MinQueryBitmap(
    memberId: Int,
    data: MinBitmapData,
    indexes: MinImmutableListSegmentFacade)
    : AbstractMinImmutableBitmap<MinImmutableListSegmentFacade>(memberId, data, indexes), ICloneable<MinQueryBitmap>, IQueryBitmap {

    /**
     * Each access returns a new scanner over indexes.
     */
    override public val indexScanner : IIndexScanner get() {
        return MinIndexScanner(indexes)
    }
    
    override public val allValueIsZero : Boolean get() {
        return indexes.validCount == 0
    }
    
    /**
     * If data and indexes both clone to the same objects, only the cache is cleared and this is
     * returned. Otherwise the last data buffer is closed and a new bitmap is built.
     */
    override public fun clone() : MinQueryBitmap {
        val newData = data.clone()
        val newIndexes = indexes.clone()
        return if (newData === data && newIndexes === indexes) {
            clearCache()
            this
        } else {
            _lastDataBuffer.close()
            MinQueryBitmap(memberId, newData, newIndexes)
        }
    }
}
