/*
 * Holds a fixed-width long array, 8 bytes per entry, in a buffer from ArrayMetadata. The length is
 * kept locally, changed by resize, and written to metadata only by force, which also bumps the
 * version. A dirty flag set by set and resize decides whether force writes anything.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * classic long[] without retain and release
 */
internal class MutableArrayLong(private val metadata: ArrayMetadata) : IMutableArrayLong, IDataContainer, ICloneable<MutableArrayLong> {
    private var _entriesBuffer: IByteBuffer
    private var _length: Int
    private var _dirty: Boolean

    init {
        this._entriesBuffer = metadata.contentBuffer
        this._length = metadata.length
        this._dirty = false
    }

    override fun get(index: Int): Long {
        // Offset is index times 8 as a Long, so index 5 starts at byte 40.
        return _entriesBuffer.getLong(index * entryBytes)
    }

    override fun set(index: Int, value: Long) {
        require(index in 0 until _length)
        _entriesBuffer.putLong(index * entryBytes, value)
        _dirty = true
    }

    override val length: Int
        get() = _length

    /**
     * Only grows; the buffer is replaced only when its capacity is below getMinSize's entry count
     * times 8 bytes.
     */
    override fun resize(newSize: Int) {
        if (newSize > _length) {
            val newBytesSize = metadata.getMinSize(newSize, entryBytes) * entryBytes
            if (_entriesBuffer.capacity < newBytesSize) _entriesBuffer = metadata.resize(newBytesSize)
            _length = newSize
            _dirty = true
        }
    }

    override fun force() {
        if (_dirty) {
            metadata.length = _length
            metadata.version = metadata.version + 1
            metadata.force()
            _dirty = false
        }
    }

    override fun close() {
        metadata.close()
    }

    /**
     * Same instance if the local length still matches metadata, else a fresh one reading the
     * stored length.
     */
    override fun clone(): MutableArrayLong {
        return if (_length == metadata.length) this else MutableArrayLong(metadata)
    }

    companion object {
        const val entryBytes = 8L
    }
}
