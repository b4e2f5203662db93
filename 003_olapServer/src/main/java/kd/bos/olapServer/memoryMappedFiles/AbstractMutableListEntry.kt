/*
 * Lays out hash map entries in the list buffer. Each entry starts with a 4-byte hash code and a
 * 4-byte next index, followed by fields that the subclass reads in readCore. The getEntryNext and
 * setEntryNext methods let a hash map walk and relink chains in place without decoding whole
 * entries.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IMutableListHashMapEntry

abstract class AbstractMutableListEntry<TEntry : HashMapEntry>(metadata: ListMetadata) : AbstractMutableList<TEntry>(metadata), IMutableListHashMapEntry<TEntry> {

    override fun getEntryHashcode(index: Int): Int {
        return buffer.getInt(index * entryBytes)
    }

    override fun getEntryNext(index: Int): Int {
        return buffer.getInt(index * entryBytes + 4)
    }

    override fun setEntryNext(index: Int, next: Int) {
        buffer.putInt(index * entryBytes + 4, next)
    }

    protected abstract fun readCore(pos: Long, hashcode: Int, next: Int): TEntry

    override fun ReadValue(pos: Long): TEntry {
        return readCore(pos, buffer.getInt(pos), buffer.getInt(pos + 4))
    }

    override fun UpdateValue(pos: Long, value: TEntry) {
        buffer.putInt(pos, value.hashCode)
        buffer.putInt(pos + 4, value.next)
    }

    /**
     * Only the hash code and next fields are written here.
     */
    override fun AddValue(pos: Long, value: TEntry) {
        buffer.putInt(pos, value.hashCode)
        buffer.putInt(pos + 4, value.next)
    }
}
