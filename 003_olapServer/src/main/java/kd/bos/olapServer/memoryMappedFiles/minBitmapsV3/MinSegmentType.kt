/*
 * Lists the five segment encodings with fixed integer codes, and the declared order must match
 * those codes because stored codes are decoded by position in values().
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

enum class MinSegmentType(val value: Int) {
    MinArray(0),
    MinBitmap(1),
    MinRunLength(2),
    RoaringArray(3),
    RoaringRunLength(4);
}
