/*
 * Holds the scratch byte array used for encoding and decoding. current tracks which array was
 * handed out last, either the 258-byte cache or a larger one-off array.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.OutputStream

import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

class EncodeContext {
    private val _defaultByteArrayCache = ByteArray(258)
    private var _current = _defaultByteArrayCache

    val byteArray: ByteArray
        get() {
            _current = _defaultByteArrayCache
            return _current
        }

    fun getByteArray(len: Int): ByteArray {
        // A request longer than the cache gets a new array, and current points at it until the
        // next call.
        _current = if (len <= _defaultByteArrayCache.size) _defaultByteArrayCache else ByteArray(len)
        return _current
    }

    fun createStream(minCapacity: Int): OutputStream {
        // The callback records the stream's final buffer and length in current and len.
        return RecycledByteArrayOutputStream(getByteArray(minCapacity)) { buf, len ->
            _current = buf
            this.len = len
        }
    }

    val current get() = _current
    var len = 0
}
