/*
 * Mutable record of one segment: bitmap flag, next segment start, start and valid count.
 */
package kd.bos.olapServer.memoryMappedFiles

data class SegmentEntry(
    var IsBitmap: Boolean,
    var NextSegmentStart: Int,
    var Start: Short,
    var ValidCount: Short
)
