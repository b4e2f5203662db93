/*
 * Keeps a fixed-width int array in a buffer from ArrayMetadata, 4 bytes per entry, with the length
 * held locally until force writes it back. get and set check bounds against the local length,
 * resize only grows, and set or resize marks the array dirty. force then copies length into
 * metadata, bumps its version and persists it.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * classic int[] without retain and release
 */
internal class MutableArrayInt(private val metadata: ArrayMetadata) : IMutableArrayInt, IDataContainer, ICloneable<MutableArrayInt> {
    private var _entriesBuffer: IByteBuffer
    private var _length: Int
    private var _dirty: Boolean

    init {
        _entriesBuffer = metadata.contentBuffer
        _length = metadata.length
        _dirty = false
    }

    override fun get(index: Int): Int {
        require(index in 0 until _length)
        // Offset is index times 4 as a Long, so index 3 reads bytes 12 to 15.
        return _entriesBuffer.getInt(index * entryBytes)
    }

    override fun set(index: Int, value: Int) {
        require(index in 0 until _length)
        _entriesBuffer.putInt(index * entryBytes, value)
        _dirty = true
    }

    override val length: Int
        get() = _length

    /**
     * Shrinking is ignored; growth reallocates only when the current buffer capacity is below
     * getMinSize's entry count times 4 bytes.
     */
    override fun resize(newSize: Int) {
        if (newSize > _length) {
            val newBytesSize = metadata.getMinSize(newSize, entryBytes) * entryBytes
            if (_entriesBuffer.capacity < newBytesSize) _entriesBuffer = metadata.resize(newBytesSize)
            _length = newSize
            _dirty = true
        }
    }

    /**
     * Zero clears the buffer, and -1 writes 0xFF into each of the first length times 4 bytes,
     * since every byte of -1 is 0xFF; other values are written entry by entry.
     */
    override fun fill(value: Int) {
        when (value) {
            0 -> _entriesBuffer.clearData()
            -1 -> _entriesBuffer.fill(0, _length.toLong() * entryBytes, 0xFF.toByte())
            else -> {
                val entriesBuffer = _entriesBuffer
                val length = length
                for (i in 0 until length)
                    entriesBuffer.putInt(i * entryBytes, value)
            }
        }
    }

    /**
     * Does nothing unless set or resize changed something since the last force.
     */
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
     * Returns this while the local length equals the stored length, otherwise a new instance built
     * from metadata's stored length.
     */
    override fun clone(): MutableArrayInt {
        return if (_length == metadata.length) this else MutableArrayInt(metadata)
    }

    companion object {
        const val entryBytes = 4L
    }
}
