/*
 * Bitmap tree node whose children createFilter rebuilds into an OrFilter.
 */
package kd.bos.olapServer.query.match

internal class OrFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap)
