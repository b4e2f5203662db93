/*
 * Node in a tree mirroring the filter, holding each subfilter's bitmap.
 */
package kd.bos.olapServer.query.match

abstract class FilterBitmapNode(val bitmap: AbstractMatchBitmap) {
    val children: MutableList<FilterBitmapNode> = ArrayList()
}
