/*
 * Maps a (memberId, segmentIndex) key to segment info, using the base map's bucket array and the
 * packed entry list. Keys are compared by decoding only the key bytes of a stored entry, and
 * tryGet decodes only the info bytes. getOrAdd passes the base map a function that appends a full
 * entry with the hash code and chain link the base map supplies.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.AbstractMutableMap
import kd.bos.olapServer.collections.IAddEntryFunction
import kd.bos.olapServer.collections.IMutableArrayInt

internal class MutableMapMinSegment(buckets: IMutableArrayInt, private val entries: MutableListHashMapEntry) : AbstractMutableMap<MinSegmentMapKey, MinSegmentMapEntry>(
    buckets, entries)
{
    override fun equalsKey(index: Int, key: MinSegmentMapKey) = entries.equalsKey(index, key)

    fun tryGet(memberId: Int, segmentIndex: Int): MinSegmentInfo?  = tryGet(MinSegmentMapKey(memberId, segmentIndex))

    fun tryGet(key: MinSegmentMapKey): MinSegmentInfo? {
        val index = getKeyIndex(key)
        // A negative index means the key is absent.
        return if (index < 0) null else entries.getSegmentInfo(index)
    }

    fun getOrAdd(key: MinSegmentMapKey, value: MinSegmentInfo) = super.getOrAdd(key, AddEntryFunction(entries, value))

    private class AddEntryFunction(
        private val entries: MutableListHashMapEntry,
        private val value: MinSegmentInfo
    ) : IAddEntryFunction<MinSegmentMapKey>
    {
        // The hash code and next link come from the base map, and the new entry stores them
        // unchanged.
        override fun invoke(key: MinSegmentMapKey, hashcode: Int, next: Int) =
            entries.add(MinSegmentMapEntry(
                key,
                value,
                hashcode,
                next
            ))
    }
}
