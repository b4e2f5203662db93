/*
 * Base for a block of raw memory, known by its start address and capacity, that hands out byte
 * buffers over ranges of it. create picks one of four buffer classes by the read-only flag and the
 * byte order. Subclasses track their buffers through register and unRegister and flush through
 * force.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

abstract class MappedDatabase(val isReadOnly: Boolean) {
    abstract val address: Long
    abstract val capacity: Long

    abstract fun register(byteBuffer: AbstractByteBuffer)
    abstract fun unRegister(byteBuffer: AbstractByteBuffer)

    fun create(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        return if (isReadOnly)
            if (byteOrder == ByteOrder.BIG_ENDIAN)
                ImmutableMappedByteBufferB(this, position, size)
            else
                ImmutableMappedByteBufferL(this, position, size)

        else
            if (byteOrder == ByteOrder.BIG_ENDIAN)
                MutableMappedByteBufferB(this, position, size)
            else
                MutableMappedByteBufferL(this, position, size)
    }

    abstract fun force()

    override fun toString(): String {
        return "isReadOnly: $isReadOnly, capacity: $capacity"
    }
}
