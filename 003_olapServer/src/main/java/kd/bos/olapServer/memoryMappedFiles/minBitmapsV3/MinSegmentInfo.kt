/*
 * Mutable record of a segment's type, front empty count, valid count and position.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

internal data class MinSegmentInfo(
    var segmentType: MinSegmentType,
    var frontEmptyCount: Int,
    var validCount: Int,
    var position: Int)
