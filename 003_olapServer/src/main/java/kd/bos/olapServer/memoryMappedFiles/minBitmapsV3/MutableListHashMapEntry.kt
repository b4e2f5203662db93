/*
 * Reads and writes the fixed-size entries of a hash map keyed by member and segment index, packing
 * key and segment info into 11 bytes after the hash code and chain link. readCore and equalsKey
 * decode the key from the same packed bytes, and getSegmentInfo decodes only the info part.
 * addOrUpdateValue serves both adds and updates by rewriting every byte of the entry. All of these
 * methods share one scratch array.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.AbstractMutableListEntry
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

/**
 * Entry layout, 19 bytes:
 *     HashCode;            // offset:0.    int
 *     Next;                // offset:4.    int
 *     group_member_id;     // offset:8.    low 16 bits; bits 16..19 in bits 4..7 of offset 12
 *     segmentIndex;        // offset:10.   high byte at 10, low byte at 11, bit 0 of offset 12
 *     segmentType;         // offset:12.   bits 1..3
 *     frontEmptyCount;     // offset:13.
 *     validCount;          // offset:14.
 *     position;            // offset:15.   int, little endian
 */
internal class MutableListHashMapEntry(metadata: ListMetadata) : AbstractMutableListEntry<MinSegmentMapEntry>(metadata) {
    /**
     * 8 bytes of hash code and next link, then 11 packed key and info bytes.
     */
    override val entryBytes: Long
        get() = 19L

    /**
     * Every read and write overwrites this array, so one call's bytes must be decoded before the
     * next call runs.
     */
    private val _bytesCache = ByteArray(11)
    override fun readCore(pos: Long, hashcode: Int, next:Int): MinSegmentMapEntry {
        val bytes = _bytesCache
        buffer.getByteArray(pos + 8, bytes, 0, 11)
        return MinSegmentMapEntry(getSegmentMapKeyCore(bytes), getSegmentInfoCore(bytes), hashcode, next)
    }
    private fun getSegmentMapKeyCore(bytes:ByteArray) : MinSegmentMapKey{
        // Example: stored bytes 0x45, 0x23 and byte 4 = 0x10 give 0x10 shl 12 = 0x10000, plus
        // 0x2300 and 0x45, so memberId = 0x12345.
        val memberID = (((bytes[4].toInt() and 0xF0) shl 12) or
            ((bytes[1].toInt() and 0xFF) shl 8) or
            (bytes[0].toInt() and 0xFF))

        // Example: byte 2 = 0xAB, byte 3 = 0xCD and bit 0 of byte 4 set give segmentIndex 0x1ABCD,
        // which is a 17-bit range.
        val segmentIndex = (((bytes[4].toInt() and 1) shl 16) or
            ((bytes[2].toInt() and 0xFF) shl 8) or
            (bytes[3].toInt() and 0xFF))

        return MinSegmentMapKey(memberID, segmentIndex)
    }
    fun getSegmentInfo(index: Int) : MinSegmentInfo
    {
        val bytes = _bytesCache
        // Copies entry offsets 12..18 into array slots 4..10, the same slots readCore fills, so
        // getSegmentInfoCore can read either result.
        buffer.getByteArray(index * entryBytes + 12, bytes, 4, 7)
        return getSegmentInfoCore(bytes)
    }
    private fun getSegmentInfoCore(bytes:ByteArray) : MinSegmentInfo
    {
        // The 3-bit code indexes values() directly.
        val segmentType = (bytes[4].toInt() and 0xE) shr 1

        // Position is stored little endian in slots 7..10.
        val position = ((bytes[10].toInt() and 0xFF) shl 24) or
            ((bytes[9].toInt() and 0xFF) shl 16)  or
            ((bytes[8].toInt() and 0xFF) shl 8) or
            (bytes[7].toInt() and 0xFF)

        return MinSegmentInfo(MinSegmentType.values()[segmentType], bytes[5].toIntNoNegative(),
            bytes[6].toIntNoNegative(), position)
    }

    override fun UpdateValue(pos: Long, value: MinSegmentMapEntry) = addOrUpdateValue(pos, value)

    override fun AddValue(pos: Long, value: MinSegmentMapEntry) = addOrUpdateValue(pos, value)

    /**
     * Writes the full entry, so an update also rewrites the key and the chain link.
     */
    private fun addOrUpdateValue(pos: Long, value: MinSegmentMapEntry)
    {
        val bytes = _bytesCache

        val hashCode = value.hashCode
        val next = value.next
        val key = value.key
        val info = value.info

        val memberId = key.memberId
        val segmentIndex = key.segmentIndex

        val segmentType = info.segmentType
        val frontEmptyCount = info.frontEmptyCount
        val validCount = info.validCount
        val position = info.position
        // Only the low 20 bits of memberId are kept. Bits 0..15 go here, and bits 16..19 go into
        // byte 4.
        bytes[0] = memberId.toByte()
        bytes[1] = (memberId shr 8).toByte()
        // Byte 4 is shared by three fields: bits 4..7 hold memberId bits 16..19, bits 1..3 hold
        // the type code, and bit 0 holds segmentIndex bit 16.
        bytes[4] = (((memberId shr 12).toByte().toInt() and 0xF0) or ((segmentType.value shl 1).toByte().toInt() and 0xE) or
                ((segmentIndex shr 16).toByte().toInt() and 1)).toByte()
        bytes[3] = segmentIndex.toByte()
        bytes[2] = (segmentIndex shr 8).toByte()
        // One byte each, so counts above 255 keep only their low 8 bits.
        bytes[5] = frontEmptyCount.toByte()
        bytes[6] = validCount.toByte()
        bytes[7] = position.toByte()
        bytes[8] = (position shr 8).toByte()
        bytes[9] = (position shr 16).toByte()
        bytes[10] = (position shr 24).toByte()

        buffer.putInt(pos, hashCode)
        buffer.putInt(pos + 4,  next)
        buffer.putByteArray(pos + 8, bytes, 0, 11)
    }

    /**
     * Reads only offsets 8..12. Decoding the key masks off the type bits that share byte 12.
     */
    fun equalsKey(index: Int, key: MinSegmentMapKey) : Boolean {
        val bytes = _bytesCache

        buffer.getByteArray(index * entryBytes + 8, bytes, 0, 5)
        return getSegmentMapKeyCore(bytes) == key
    }
}
