/*
 * Read-only query view that scans its index segments and reports all values as zero when the index
 * metadata has no valid entries.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

internal class MinQueryBitmap(indexMetadata: ListMetadata, dataMetadata: ListMetadata) : MinImmutableBitmap(indexMetadata, dataMetadata), IQueryBitmap {
    override val indexScanner: IIndexScanner
        get() = MinIndexScanner(_indexes)

    override val allValueIsZero: Boolean
        get() = _indexMetadata.validCount == 0

    override fun clone(): MinQueryBitmap {
        // Rebuilds from the same metadata only when data changed; otherwise returns itself.
        return if (isDataChanged()) MinQueryBitmap(_indexMetadata, _dataMetadata) else this
    }
}
