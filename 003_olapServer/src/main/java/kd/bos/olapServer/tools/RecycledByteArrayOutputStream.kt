/*
 * Collects written bytes in a growable array that starts as a caller-supplied buffer, so
 * serialization can reuse one array instead of allocating a new one per call. Writes append at
 * _size and grow the array by doubling when needed. The array and size properties then expose the
 * raw backing array and how many of its bytes are valid. The companion helpers pick a buffer (the
 * cache's own array or a fresh 4 KB one), run a JSON, string or custom writer into the stream, and
 * wrap the result without copying.
 */
package kd.bos.olapServer.tools

import java.io.IOException
import java.io.OutputStreamWriter
import java.io.OutputStream
import java.nio.ByteBuffer

import kotlin.text.Charsets

import com.fasterxml.jackson.core.JsonProcessingException

class RecycledByteArrayOutputStream(private var buf: ByteArray, private val onFlush: ((ByteArray, Int) -> Unit)?) :
    OutputStream() {
    private var _size = 0

    private fun ensureCapacity(minCapacity: Int) {
        // overflow-conscious code
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    /**
     * Doubles the length, or jumps straight to minCapacity when doubling is not enough: from 4096
     * bytes, needing 5000 gives 8192 and needing 10000 gives 10000. Lengths past MAX_ARRAY_SIZE go
     * through hugeCapacity.
     */
    private fun grow(minCapacity: Int) {
        // overflow-conscious code
        val oldCapacity = buf.size
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0) newCapacity = hugeCapacity(minCapacity)
        buf = buf.copyOf(newCapacity)
    }

    override fun write(b: Int) {
        ensureCapacity(_size + 1)
        buf[_size] = b.toByte()
        _size += 1
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if ((off < 0) || (off > b.size) || (len < 0) ||
            ((off + len) - b.size > 0)
        ) {
            throw IndexOutOfBoundsException()
        }
        ensureCapacity(_size + len)
        System.arraycopy(b, off, buf, _size, len)
        _size += len
    }

    override fun flush() {
        onFlush?.invoke(buf, _size)
    }

    /**
     * This is the live backing array, which may be longer than size once grown or reused; only its
     * first size bytes hold written data.
     */
    val array: ByteArray
        get() = buf
    val size: Int
        get() = _size

    companion object {
        @Throws(OutOfMemoryError::class)
        private fun hugeCapacity(minCapacity: Int): Int {
            if (minCapacity < 0) // overflow
                throw OutOfMemoryError()
            return (if (minCapacity > MAX_ARRAY_SIZE) Int.MAX_VALUE else MAX_ARRAY_SIZE)
        }

        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8
        @Throws(JsonProcessingException::class)
        fun writeJson(cache: ByteBuffer?, value: Any): ByteBuffer {
            // A cache over 64 * 256 = 16384 bytes is replaced by a fresh 4096-byte array, so
            // oversized buffers are not kept alive; otherwise the cache's own array is overwritten
            // from index 0.
            val data = if (cache == null || cache.capacity() > CACHE_DATA_SIZE)
                ByteArray(1024 * 4) else cache.array()
            val stream = RecycledByteArrayOutputStream(data, null)
            JsonHelper.mapper.writeValue(stream, value)
            stream.flush()
            // If the array never grew, the returned buffer shares storage with cache, with
            // position 0 and limit size.
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }

        @Throws(IOException::class)
        fun writeString(cache: ByteBuffer?, value: String): ByteBuffer {
            val data = if (cache == null || cache.capacity() > CACHE_DATA_SIZE)
                ByteArray(1024 * 4) else cache.array()
            val stream = RecycledByteArrayOutputStream(data, null)
            val writer = OutputStreamWriter(stream, Charsets.UTF_8)
            writer.write(value)
            writer.flush()
            stream.flush()
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }

        fun writeTo(
            cache: ByteBuffer?,
            write: (OutputStream) -> Unit
        ): ByteBuffer {
            val data = if (cache == null || cache.capacity() > CACHE_DATA_SIZE)
                ByteArray(1024 * 4) else cache.array()
            val stream = RecycledByteArrayOutputStream(data, null)
            write(stream)
            stream.flush()
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }

        private const val CACHE_DATA_SIZE = 64 * 256
    }
}
