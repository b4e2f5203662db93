/*
 * Base for growable lists of fixed-size entries stored in a metadata's content buffer. Entry i
 * lives at byte i * entryBytes, and subclasses read, update and append values at that position.
 * The count starts from metadata.validCount, and appending past capacity asks the metadata for a
 * larger buffer. Changes mark the list dirty, and force writes the count and an incremented
 * version back to the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class AbstractMutableList<E>(protected val metadata: ListMetadata) : IMutableCanSetList<E>, IDataContainer {
    protected var buffer: IByteBuffer
    private var _count: Int
    /**
     * -1 means not yet computed; capacity derives the value from the buffer size on first use.
     */
    private var _capacity = -1
    private var _dirty: Boolean = false

    val dirty: Boolean get() = _dirty

    init {
        // Only lists that start at zero with no empty slots are accepted, so validCount equals the
        // number of stored entries.
        require(metadata.start == 0)
        require(metadata.emptyCount == 0)

        _count = metadata.validCount
        buffer = metadata.contentBuffer
    }

    protected abstract val entryBytes: Long

    override operator fun get(index: Int): E {
        val pos = index * entryBytes
        return ReadValue(pos)
    }

    protected abstract fun ReadValue(pos: Long): E

    override operator fun set(index: Int, value: E) {
        require(index in 0 until _count)
        val pos = index * entryBytes
        UpdateValue(pos, value)
        _dirty = true
    }

    protected abstract fun UpdateValue(pos: Long, value: E)

    protected abstract fun AddValue(pos: Long, value: E)

    override val count: Int get() = _count

    override fun add(value: E): Int {
        val index = _count
        if (index == capacity) {
            resize(getMinSize(index + 1))
        }
        val pos = index * entryBytes
        AddValue(pos, value)
        _count += 1
        _dirty = true
        return index
    }

    private val capacity: Int
        get() {
            if (_capacity < 0)
                _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)
            return _capacity
        }

    protected open fun getMinSize(validCount: Int): Int {
        return metadata.getMinSize(validCount, entryBytes)
    }

    private fun resize(newCapacity: Int) {
        // The metadata may return a buffer larger than requested, so capacity is recomputed from
        // the returned buffer.
        if (capacity < newCapacity) {
            val newBytesSize = newCapacity * entryBytes
            buffer = metadata.resize(newBytesSize)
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
}
