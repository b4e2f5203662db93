/*
 * Read-only bitmap that also accepts updating the Long value at an index.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IImmutableBitmap

interface IMinMutableBitmap : IImmutableBitmap {
    fun update(index: Int, value: Long)
}
