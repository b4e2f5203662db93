/*
 * Mutable holder for a segment's buffer position, bitmap flag, front-empty count and valid count.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

class MinBitmapSegmentEntry(
    var position: Long,
    var isBitmap: Boolean,
    var frontEmptyCount: Int,
    var validCount: Int) {

    fun clone() = MinBitmapSegmentEntry(this.position, this.isBitmap, this.frontEmptyCount, this.validCount)
    constructor() : this(-1, false, 0, 0)
}
