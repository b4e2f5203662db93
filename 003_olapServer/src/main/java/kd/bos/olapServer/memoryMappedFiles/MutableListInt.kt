/*
 * Stores a dense list of 4-byte ints from offset zero of a memory-mapped buffer that supports get,
 * set and append. Writes set a dirty flag. force flushes only when dirty: it stores the count,
 * bumps the metadata version and flushes. Because of that version bump, clone shares this instance
 * only while no flush has happened since it was built, and otherwise reopens from the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class MutableListInt : IMutableCanSetListInt, IDataContainer, ICloneable<MutableListInt> {

    protected val _initVersion: Long
    protected val metadata: ListMetadata
    protected var buffer: IByteBuffer
    /**
     * Cached element capacity of the buffer. A value of -1 means it has not been computed yet and
     * is filled lazily by getCapacity.
     */
    private var _capacity: Int = -1
    private var _count: Int
    private var _dirty: Boolean = false

    constructor(metadata: ListMetadata) {

        this.metadata = metadata
        this._initVersion = metadata.version

        // Only the dense layout is accepted: no leading offset and no pending empty slots, so
        // index times 4 is always the byte position.
        require(metadata.start == 0 && metadata.emptyCount == 0)
        this._count = metadata.validCount
        this.buffer = metadata.contentBuffer
    }

    override fun get(index: Int): Int {
        require(index >= 0 && this._count > index)

        return this.buffer.getInt(index.toLong() * 4L)
    }

    override fun set(index: Int, value: Int) {
        require(index >= 0 && this._count > index)

        this.buffer.putInt(index.toLong() * 4L, value)
        this._dirty = true
    }

    override val count: Int get() {
        return this._count
    }

    override fun add(value: Int): Int {
        val index = this._count
        // Growth happens only when the list is full. The new capacity comes from getMinSize, which
        // subclasses may override.
        if (index == this.getCapacity()) {
            this.resize(this.getMinSize(this._count + 1))
        }

        // a freshly grown buffer already holds zeros
        if (value != 0) {
            this.buffer.putInt(index.toLong() * 4L, value)
        }

        this._count++
        this._dirty = true

        return index
    }

    private fun getCapacity(): Int {
        if (this._capacity < 0) {
            this._capacity = AbstractMetadata.getCapacityFromByteBuffer(this.buffer.capacity, 4L)
        }

        return this._capacity
    }

    private fun resize(newCapacity: Int) {
        if (this.getCapacity() < newCapacity) {
            val newBytesSize = newCapacity.toLong() * 4
            this.buffer = this.metadata.resize(newBytesSize)
            // The capacity is recomputed from the remapped buffer because it may be larger than
            // the requested size.
            this._capacity = AbstractMetadata.getCapacityFromByteBuffer(this.buffer.capacity, 4L)
        }
    }

    override fun force() {
        if (this._dirty) {
            this.metadata.validCount = this._count
            // Bumping the version makes clone on this or any other holder of the metadata return a
            // fresh instance.
            this.metadata.version = this.metadata.version + 1
            this.metadata.force()
            this._dirty = false
        }
    }

    override fun close() {
        this.metadata.close()
    }

    protected open fun getMinSize(validCount: Int): Int {
        return this.metadata.getMinSize(validCount, 4L)
    }

    override fun clone(): MutableListInt {
        return if (this._initVersion == this.metadata.version) this else MutableListInt(this.metadata)
    }
}
