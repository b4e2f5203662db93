/*
 * Provides a mutable memory-mapped list of fixed 8-byte hash map entries, each made of a hashcode
 * and a next link. The entry layout and storage come from AbstractMutableListEntry. clone uses the
 * metadata version to decide between sharing this instance and reopening the list.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.ICloneable

class MutableListEntry : AbstractMutableListEntry<HashMapEntry>, ICloneable<MutableListEntry> {

    companion object {
        const val HashMapEntryBytes = 8L
    }

    private val _initVersion: Long

    constructor(metadata: ListMetadata) : super(metadata) {
        this._initVersion = metadata.version
    }

    override val entryBytes: Long
        get() = MutableListEntry.HashMapEntryBytes

    override fun readCore(pos: Long, hashcode: Int, next: Int): HashMapEntry {
        // pos is not used here. The whole entry is built from the hashcode and next already read
        // by the caller.
        return HashMapEntry(hashcode, next)
    }

    override fun clone(): MutableListEntry {
        // If the metadata version is unchanged since construction, this instance is returned as
        // is. Otherwise a fresh one reads the current metadata.
        return if (this.metadata.version == this._initVersion) this else MutableListEntry(this.metadata)
    }
}
