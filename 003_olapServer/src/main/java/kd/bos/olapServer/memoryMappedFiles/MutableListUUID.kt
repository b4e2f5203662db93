/*
 * Stores UUIDs in a memory-mapped list as fixed 16-byte entries. The most significant long goes
 * first and the least significant long follows, at a byte position supplied by the base list.
 * clone returns this same instance while the metadata version still matches the one captured at
 * construction. Otherwise it builds a new list over the same metadata.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.util.UUID

import kd.bos.olapServer.collections.ICloneable

class MutableListUUID(metadata: ListMetadata) : AbstractMutableList<UUID>(metadata), ICloneable<MutableListUUID> {

    private val _initVersion: Long = metadata.version

    override val entryBytes: Long
        get() = HashMapUUIDBytes

    override fun ReadValue(pos: Long): UUID {
        val value1 = buffer.getLong(pos)
        val value2 = buffer.getLong(pos + 8)
        return UUID(value1, value2)
    }

    override fun UpdateValue(pos: Long, value: UUID) {
        val mostSignificantBits = value.mostSignificantBits
        val leastSignificantBits = value.leastSignificantBits
        buffer.putLong(pos, mostSignificantBits)
        buffer.putLong(pos + 8, leastSignificantBits)
    }

    override fun AddValue(pos: Long, value: UUID) {
        val mostSignificantBits = value.mostSignificantBits
        val leastSignificantBits = value.leastSignificantBits
        buffer.putLong(pos, mostSignificantBits)
        buffer.putLong(pos + 8, leastSignificantBits)
    }

    override fun getMinSize(validCount: Int): Int {
        // Worked numbers: 10 valid entries give a minimum of 250 slots, and 300 give 1323, leaving
        // 1023 spare.
        return if (validCount < 250) 250 else validCount + 1023
    }

    private companion object {
        const val HashMapUUIDBytes: Long = 16
    }

    override fun clone(): MutableListUUID {
        if (this._initVersion == this.metadata.version)
            return this
        return MutableListUUID(this.metadata)
    }


}
