/*
 * Converts between MinBitmapSegmentEntry objects and the packed longs of a
 * MinBitmapListSegmentEntry list, which holds one long per stored segment in ascending
 * segment-index order. Entries can only be appended, or the last one overwritten. Lookups fill a
 * caller's entry with the parsed fields or with an empty marker. An iterator walks the entries
 * from a given segment index onward.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

//value: segmentIndex:short:48, position:long:32, frontEmptyCount:byte:8, validCount:byte:8
internal class MinBitmapListSegmentFacade(metadata: ListMetadata) : IDataContainer {

    private val list = MinBitmapListSegmentEntry(metadata)
    private var _lastSegmentIndexCache = -1

    fun fillSegmentEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry) {
        val innerIndex = list.getInnerIndex(segmentIndex)
        if (innerIndex >= 0) {
            parseEntry(list.get(innerIndex), entry)
        } else {
            parseEmptyEntry(entry)
        }
    }

    fun update(segmentIndex: Int, value: MinBitmapSegmentEntry) {
        // These bounds match the packed field widths; validCount is stored minus one so that 256
        // fits in eight bits.
        require(segmentIndex in 0..65535)
        require(value.position >= 0L)
        require(value.frontEmptyCount in 0 until 256)
        require(value.validCount in 1..256)

        val last = if (_lastSegmentIndexCache < 0) list.getLastSegmentIndex() else _lastSegmentIndexCache
        if (last == segmentIndex) {
            list[list.count - 1] = assembleEntry(segmentIndex, value)
        } else if (segmentIndex > last) {
            list.add(assembleEntry(segmentIndex, value))
            _lastSegmentIndexCache = segmentIndex
        } else {
            throw NotSupportedException()
        }

        // The list's lookup cache may now point at stale positions, so it is dropped before the
        // next search.
        list.shouldClearCache = true
    }

    fun getLastSegmentEntry(): Pair<Int, MinBitmapSegmentEntry> {
        val entry = MinBitmapSegmentEntry()
        if (list.count > 0) {
            val value = list[list.count - 1]
            parseEntry(value, entry)
            return ((value shr 48) and 0xffffL).toInt() to entry
        } else {
            return -1 to entry
        }
    }

    /**
     * Position must stay below 2^31, because bit 31 carries the bitmap flag and higher bits are
     * masked off.
     */
    private fun assembleEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry): Long {
        var position = entry.position
        if (entry.isBitmap) {
            position = position.setTrue(31)
        }
        return ((segmentIndex.toLong()) shl 48) or ((position shl 16) and 0xffffffff0000L) or
                ((entry.frontEmptyCount.toLong()) shl 8) or ((entry.validCount - 1).toLong())
    }

    private fun parseEntry(value: Long, entry: MinBitmapSegmentEntry) {
        val position = (value and 0xffffffff0000L) shr 16
        entry.isBitmap = position.getBit(31)
        entry.position = position.setFalse(31)
        entry.frontEmptyCount = ((value and 0xff00L) shr 8).toInt()
        entry.validCount = (value and 0xffL).toInt() + 1
    }

    /**
     * A missing segment gets position -1 and frontEmptyCount 256, one more than any stored value.
     */
    private fun parseEmptyEntry(entry: MinBitmapSegmentEntry) {
        entry.position = -1L
        entry.isBitmap = false
        entry.frontEmptyCount = 256
        entry.validCount = 0
    }

    fun getPosition(segmentIndex: Int): Int {
        return list.getPosition(segmentIndex)
    }

    fun getValidSegmentEntries(start: Int): MinBitmapSegmentEntryIterator {
        require(start >= 0)
        var innerIndex = list.getInnerIndex(start)
        if (innerIndex < 0) {
            // Places the iterator one before the first entry whose segment index is at least
            // start, since next increments first; with [2,5,9] and start 6 the miss -3 gives 1, so
            // next lands on segment 9.
            innerIndex = -innerIndex - 2
        } else { //等于
            innerIndex -= 1
        }
        return MinBitmapSegmentEntryIterator(innerIndex)
    }

    override fun force() {
        list.force()
    }

    override fun close() {
        list.close()
    }

    inner class MinBitmapSegmentEntryIterator(innerIndex: Int) {

        /**
         * Refilled on every next call, so callers must clone it to keep its values.
         */
        private val _entry = MinBitmapSegmentEntry()
        private var _segmentIndex = -1
        private var _innerIndex = innerIndex

        fun next(): Boolean {
            _innerIndex += 1
            if (_innerIndex in 0 until list.count) {
                val value = list[_innerIndex]
                parseEntry(value, _entry)
                _segmentIndex = ((value shr 48) and 0xffffL).toInt()
                return true
            } else {
                // Past the end, the entry is reset and segmentIndex becomes -1.
                _entry.position = -1L
                _entry.isBitmap = false
                _entry.frontEmptyCount = 0
                _entry.validCount = 0
                _segmentIndex = -1
                return false
            }
        }

        val segmentIndex: Int
            get() = _segmentIndex

        val entry: MinBitmapSegmentEntry
            get() = _entry
    }
}
