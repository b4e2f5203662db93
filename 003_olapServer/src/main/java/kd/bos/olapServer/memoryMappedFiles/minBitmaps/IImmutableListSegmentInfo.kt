/*
 * Read-only Long list that also yields an Int segment index and position for a given index.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IImmutableListLong

interface IImmutableListSegmentInfo : IImmutableListLong {
    fun getSegmentIndex(index: Int): Int
    fun getPosition(index: Int): Int
}
