/*
 * Keeps a growable list of longs in a metadata-owned buffer, 8 bytes per entry, where index maps
 * straight to byte offset. count and a dirty flag live locally until force writes count into
 * metadata and bumps its version. add grows the buffer through metadata.resize when full, and
 * clone compares versions to decide whether to reuse this instance.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class MutableCanSetListLong(protected val metadata: ListMetadata) : IMutableCanSetListLong, IDataContainer, ICloneable<MutableCanSetListLong> {
    /**
     * Metadata version at construction; clone compares against it.
     */
    private val _initVersion: Long
    protected var buffer: IByteBuffer
    private var _count: Int
    /**
     * Entry capacity derived from the buffer; -1 means not yet computed.
     */
    private var _capacity: Int
    private var _dirty: Boolean

    init {
        this._initVersion = metadata.version
        this._capacity = -1
        this._dirty = false
        // Only lists with no leading offset or empty slots are accepted, so index times 8 is the
        // byte position.
        require(metadata.start == 0 && metadata.emptyCount == 0)
        _count = metadata.validCount
        buffer = metadata.contentBuffer
    }

    override fun get(index: Int): Long {
        require(index in 0 until _count)
        val pos = index * entryBytes
        return buffer.getLong(pos)
    }

    override fun set(index: Int, value: Long) {
        require(index in 0 until _count)
        val pos = index * entryBytes
        buffer.putLong(pos, value)
        _dirty = true
    }

    override val count: Int get() {
        return _count
    }

    override fun add(value: Long): Int {
        val index = _count
        if (index == getCapacity()) resize(getMinSize(_count + 1))
        val pos = index * entryBytes
        // Only nonzero values are written to the buffer.
        if (value != 0L) buffer.putLong(pos, value)
        _count++
        _dirty = true
        return index
    }

    private fun getCapacity(): Int {
        if (_capacity < 0) {
            _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)
        }
        return _capacity
    }

    private fun resize(newCapacity: Int) {
        if (getCapacity() < newCapacity) {
            val newBytesSize = newCapacity * entryBytes
            // Byte size is capped at Integer.MAX_VALUE, and capacity is then recomputed from the
            // buffer actually returned.
            buffer = metadata.resize(if (newBytesSize > Integer.MAX_VALUE) Integer.MAX_VALUE.toLong() else newBytesSize)
            _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)
        }
    }

    override fun force() {
        if (_dirty) {
            metadata.validCount = _count
            metadata.version = metadata.version + 1
            metadata.force()
            _dirty = false
        }
    }

    override fun close() {
        metadata.close()
    }

    override fun clone(): MutableCanSetListLong {
        // Returns this while the metadata version is unchanged since construction; once a dirty
        // force bumps it, a new instance is built.
        return if (_initVersion == metadata.version) this else MutableCanSetListLong(metadata)
    }

    /**
     * Grows to at least 65535 entries, else doubles: 70001 needed gives 140002 entries, 1,120,016
     * bytes.
     */
    protected open fun getMinSize(validCount: Int): Int {
        return if (validCount < 65535) 65535 else validCount shl 1
    }

    companion object {
        const val entryBytes = 8L
    }
}
