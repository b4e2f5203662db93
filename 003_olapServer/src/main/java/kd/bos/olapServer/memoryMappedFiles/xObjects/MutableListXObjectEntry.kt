/*
 * Lays out dictionary entries in a memory-mapped list as fixed 16-byte records: objectId, fieldId
 * and next ints at offsets 0, 4 and 8, plus a fourth int at offset 12 that an inner view exposes
 * as a separate int list. The record codec reads and writes only the first three ints, so the
 * fourth slot belongs to the view, which can only store into rows already appended here.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.memoryMappedFiles.AbstractMutableList

class MutableListXObjectEntry(metadata: XObjectEntryMetadata) : AbstractMutableList<XObjectEntry>(metadata) {
    companion object {
        private const val EntryBytes = 4L * 4L
    }

    /**
     * Copies a row into a caller-owned entry instead of allocating a new one; for index 3 it reads
     * bytes 48, 52 and 56.
     */
    fun fill(index: Int, /*out*/ entry: XObjectEntry) {
        require(index in 0 until count)
        val pos = index * EntryBytes
        entry.objectId = buffer.getInt(pos)
        entry.fieldId = buffer.getInt(pos + 4L)
        entry.next = buffer.getInt(pos + 8L)
    }

    fun setEntryNext(index: Int, next: Int) {
        buffer.putInt(index * entryBytes + 8L, next)
    }

    override fun ReadValue(offset: Long): XObjectEntry {
        return XObjectEntry(
                buffer.getInt(offset),
                buffer.getInt(offset + 4L),
                buffer.getInt(offset + 8L))
    }

    override fun UpdateValue(offset: Long, value: XObjectEntry) {
        buffer.putInt(offset, value.objectId)
        buffer.putInt(offset + 4L, value.fieldId)
        buffer.putInt(offset + 8L, value.next)
    }

    override fun AddValue(offset: Long, value: XObjectEntry) {
        this.UpdateValue(offset, value)
    }

    override val entryBytes: Long get() = EntryBytes

    /**
     * The view's add writes into the last existing row, so the entry row must be appended before
     * its int is added.
     */
    fun createListInt(): IMutableCanSetListInt {
        return MutableVirtualListInt()
    }

    // Stores one int per entry in the fourth slot (offset 12) of the entry records.
    private inner class MutableVirtualListInt : IMutableCanSetListInt {
        override fun get(index: Int): Int {
            return buffer.getInt(index.toLong() * EntryBytes + 12L)
        }

        override fun set(index: Int, value: Int) {
            buffer.putInt(index.toLong() * EntryBytes + 12L, value)
        }

        override val count: Int
            get() = this@MutableListXObjectEntry.count

        override fun add(value: Int): Int {
            val index = this.count - 1
            buffer.putInt(index.toLong() * EntryBytes + 12L, value)
            return index
        }
    }
}
