/*
 * Appends command buffers to a file through its channel, opening the file in append mode. Each
 * thread can keep one cached ByteBuffer. getOrCreateByteBuffer takes that buffer out of the cache,
 * or allocates 512 bytes if there is none. write gives the buffer back through release once it has
 * been written.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class SeqLogFileWriter(file: File) : Closeable {

    private val output = FileOutputStream(file, true)

    private val channel: FileChannel = output.channel

    fun write(cmdData: ByteBuffer) {
        channel.write(cmdData)
        release(cmdData)
    }

    fun flush() {
        output.flush()
    }

    override fun close() {
        channel.close()
        output.close()
    }

    companion object {
        private val byteBufferCache = ThreadLocal<ByteBuffer>()

        fun getOrCreateByteBuffer(): ByteBuffer {
            var cache = byteBufferCache.get()

            if (cache == null) {
                cache = ByteBuffer.allocate(512)
            } else {
                // Clearing the slot gives the buffer to the caller, so the same buffer is never
                // handed out twice on one thread.
                byteBufferCache.set(null)
            }

            return cache
        }

        fun release(value: ByteBuffer?) {
            val old = byteBufferCache.get()

            // Only buffers under 16 KiB are kept, and a cached buffer is replaced only by a larger
            // one. For example, a cached 512-byte buffer yields to a 2048-byte one, but not to a
            // 256-byte one.
            if (value != null
                && value.capacity() < 1024 * 16
                && (old == null /* 当前缓存是空的 */ || old.capacity() < value.capacity())
            ) {

                // 刷新ByteBuffer的内容
                value.limit(0)

                byteBufferCache.set(value)
            }
        }
    }
}
