/*
 * Bitmap leaf that createFilter turns into FullFilter or EmptyFilter.
 */
package kd.bos.olapServer.query.match

internal class PartitionFilterBitmapNode constructor(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap)
