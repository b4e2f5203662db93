/*
 * Frees mapped buffers and zero-fills byte buffers. Direct buffers are zeroed through their native
 * address in one setMemory call. Other buffers are overwritten from a shared zero array in
 * 128-byte chunks plus a remainder.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

fun MappedByteBuffer.close() {
    // A slice or duplicate has no cleaner of its own, and then nothing is released. Once cleaned,
    // the buffer must not be accessed.
    try { Bits.unsafe.invokeCleaner(this) } catch (e: IllegalArgumentException) { }
}
private val ZeroDataSize: Int = 128
/**
 * Only ever read from, so one zero array serves all calls.
 */
private val ZeroData = ByteArray(ZeroDataSize)
fun ByteBuffer.clearData() {
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(this.javaClass)) {
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        // Zeroes the whole capacity and leaves position and limit unchanged.
        ByteBufferHelper.unsafeValue.setMemory(address, this.capacity().toLong(), 0)
    } else {
        val lenSource = capacity()
        // Resets position to 0 and limit to capacity so every byte can be put. For capacity 300
        // this gives two 128-byte puts, then 44 bytes, leaving position at 300.
        clear()

        var i = 0
        val forCount = lenSource / ZeroDataSize
        while (i < forCount) {
            put(ZeroData)
            i++
        }
        put(ZeroData, 0, lenSource % ZeroDataSize)
    }
}
fun ByteBuffer.clearData(start: Int, end: Int) {
    require(start in 0 until end)
    val capacity = capacity()
    require(end in start..capacity)
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(this.javaClass)) {
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        ByteBufferHelper.unsafeValue.setMemory(address + start, (end - start).toLong(), 0)
    } else {
        // Limit is not reset here, so end must not exceed the current limit, or put throws.
        position(start)

        val lenSource = end - start
        var i = 0
        val forCount = lenSource / ZeroDataSize
        while (i < forCount) {
            put(ZeroData)
            i++
        }
        put(ZeroData, 0, lenSource % ZeroDataSize)
    }
}
