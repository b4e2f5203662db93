package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.common.NotSupportedException

/**
 * Stores entries of 16 bytes in a memory-mapped row: the hashcode int at offset 0, the next int at
 * offset 4 and the long value at offset 8. The key passed to createEntry becomes the stored value,
 * and entries cannot be updated once written.
 */
internal class MutableListLongEntry : AbstractMutableListEntryInRow<Long, LongEntry> {

    constructor(metadata: ListMetadata) : super(metadata)

    protected override val entryBytes: Long
        get() = 16

    override fun readCore(pos: Long, hashcode: Int, next: Int): LongEntry {
        // The hashcode and next were already read by the caller, so only the long at offset 8 is
        // read here.
        return LongEntry(hashcode, next, this.buffer.getLong(pos + 8))
    }

    override fun getValue(index: Int): Long {
        // Reads only the value field of the entry at index, skipping its 8-byte header.
        return this.buffer.getLong(index.toLong() * entryBytes + 8)
    }

    override fun createEntry(key: Long, hashcode: Int, next: Int): LongEntry {
        return LongEntry(hashcode, next, key)
    }

    override fun AddValue(pos: Long, value: LongEntry) {
        this.buffer.putInt(pos, value.hashCode)
        this.buffer.putInt(pos + 4, value.next)
        this.buffer.putLong(pos + 8, value.value)
    }

    override fun UpdateValue(pos: Long, value: LongEntry) {
        // Entries cannot be changed after they are added; any update attempt throws.
        throw NotSupportedException()
    }
}
