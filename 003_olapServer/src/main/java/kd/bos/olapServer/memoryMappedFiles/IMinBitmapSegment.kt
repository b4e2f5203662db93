/*
 * Contract for a segment of Long values: append with add, read by index, report shouldUpgrade, and
 * rebind to a mapped buffer with reset.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.MappedByteBuffer

interface IMinBitmapSegment {
    fun add(value: Long): Int

    operator fun get(index: Int) : Long

    val shouldUpgrade: Boolean

    val count: Int

    fun updateLastValue(lastValue: Long)

    val segmentEntry: MinBitmapIndexEntry

    fun reset(buffer: MappedByteBuffer, offset: Int)

    fun force(includeMetadata: Boolean = true)
}
