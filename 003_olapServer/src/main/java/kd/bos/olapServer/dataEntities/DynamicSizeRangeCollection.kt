/*
 * Builds plain DynamicSizeRange entries from the start, length, width and position it is given.
 */
package kd.bos.olapServer.dataEntities

class DynamicSizeRangeCollection : DynamicSizeRangeCollectionT<DynamicSizeRange>() {
    override fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): DynamicSizeRange {
        return DynamicSizeRange(start, length, elementByteSize, position)
    }
}
