/*
 * Contract for a segment of Boolean bits placed at an offset in a mapped buffer, with append,
 * indexed read, upgrade flag and flush.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.MappedByteBuffer

// number of bits held by one segment
const val segmentBitCapacity = 65536

interface IRoaringSegment {
    fun add(value: Boolean): Int

    operator fun get(index: Int): Boolean

    val shouldUpgrade: Boolean

    val _offset: Int

    val count: Int

    val segmentEntry: SegmentEntry

    fun reset(buffer: MappedByteBuffer, offset: Int)

    fun force(includeMetadata: Boolean = true)
}
