/*
 * Hands out slices of one mapped buffer, each limited to a requested size, and counts how many are
 * still out; isActive reports whether any are.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.MappedByteBuffer

import kd.bos.olapServer.tools.Res

class SharedMappedByteBuffer(private val realBuffer: MappedByteBuffer) {
    private var activeCount: Int = 0
    val capacity get() = realBuffer.capacity()

    fun create(size: Int): MappedByteBuffer {
        val capacity = realBuffer.capacity()
        if (size < 0 || capacity < size) {
            throw Res.getIndexOutOfBoundsException(Res.commonException_2, size, realBuffer.capacity())
        }
        // clear resets position and limit so that the slice starts at 0 and spans exactly size
        // bytes.
        realBuffer.clear()
        realBuffer.position(0)
        realBuffer.limit(size)
        val result = realBuffer.slice() as MappedByteBuffer
        activeCount++
        return result
    }

    /**
     * Only slices whose creator is this realBuffer are counted back; for others it returns false
     * and changes nothing.
     */
    fun tryRelease(buffer: MappedByteBuffer, createBy: Any?): Boolean {
        if (createBy === realBuffer) {
            buffer.limit(buffer.capacity())
            activeCount--
            return true
        }
        return false
    }

    val isActive get() = activeCount > 0
}
