/*
 * Mutable record holding a bitmap flag, two counts and a next segment start.
 */
package kd.bos.olapServer.memoryMappedFiles

class MinBitmapIndexEntry(
     var isBitmap: Boolean,
     var FrontEmptyCount: Int,

     var ValidCount: Int,
     var NextSegmentStart: Int)
