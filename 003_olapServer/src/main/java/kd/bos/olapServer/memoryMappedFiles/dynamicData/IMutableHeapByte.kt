/*
 * A heap that can also rewrite or free records by position.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

interface IMutableHeapByte : IImmutableHeapByte {
    fun update(oldPosition: Int, value: ByteArray, len: Int): Int
    fun remove(position: Int)
}
