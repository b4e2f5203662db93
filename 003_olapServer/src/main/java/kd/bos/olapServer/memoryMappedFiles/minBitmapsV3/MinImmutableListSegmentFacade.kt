/*
 * Gives read access to a list of packed 64-bit entries sorted by segment index, which sits in the
 * top 16 bits. getInnerIndex returns an entry's inner index, or -(insertionPoint + 1) when the
 * segment has none. It caches the range last searched, so repeated or rising lookups often skip
 * the search. fillSegmentEntry, getPosition and getValidSegmentEntries turn that result into a
 * decoded entry, a position or an iterator. The cache is per-instance state that clone and
 * clearCache reset.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IImmutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

open class MinImmutableListSegmentFacade(private val list: IImmutableListSegmentInfo) : Closeable,
    ICloneable<MinImmutableListSegmentFacade> {
    /**
     * After each search these mean: targets in [min, max) are absent with insertion point inner,
     * and max itself sits at inner; min < 0 means no cache.
     */
    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1
    /**
     * Example with indexes [3, 7, 9]: looking up 5 scans and caches min 5, max 7, inner 1,
     * returning -2. After that, 6 returns -2 and 7 returns 1 without a search, while 8 searches
     * only from inner 2.
     */
    protected open fun getInnerIndex(target: Int): Int {
        return if (_cachedRangeMin < 0) {
            binarySearch(0, list.count - 1, target)
        } else if (target >= _cachedRangeMin) {
            if (target < _cachedRangeMax) -(_cachedRangeInnerIndex + 1) //漏斗判断
            else if (target == _cachedRangeMax) _cachedRangeInnerIndex //切片边界值
            else binarySearch(inclusive = _cachedRangeInnerIndex + 1, list.count - 1, target)
        } else {
            binarySearch(0, exclusive = _cachedRangeInnerIndex - 1, target)
        }
    }

    private fun binarySearch(inclusive: Int, exclusive: Int, target: Int): Int {
        var low = inclusive
        var high = exclusive
        _cachedRangeMin = target
        // Binary search runs while more than 8 entries remain; smaller ranges are scanned in
        // order.
        while (low + 8 <= high) { //当范围缩小到一定范围时，会使用顺序进行判断。
            val mid = low + high ushr 1
            val middleValue: Int =
                list.getSegmentIndex(mid)
            if (middleValue < target) low = mid + 1 else if (middleValue > target) high =
                mid - 1 else {
                _cachedRangeInnerIndex = mid
                _cachedRangeMax = _cachedRangeMin
                return mid
            }
        }

        //full scan
        while (low <= high) {
            val value: Int =
                list.getSegmentIndex(low)
            if (value < target) low++ else {
                _cachedRangeMax = value
                if (value == target) {
                    _cachedRangeInnerIndex = low
                    return low
                }
                break
            }
        }
        // The scan ran past high, so the next entry, or Int.MAX_VALUE at the end of the list,
        // bounds the cached empty range; an empty list returns -1 and caches [target, MAX_VALUE).
        if (low > high) {
            _cachedRangeMax = if (low < list.count) list.getSegmentIndex(low) else Int.MAX_VALUE
        }
        _cachedRangeInnerIndex = low
        return -(low + 1)
    }

    fun fillSegmentEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry) {
        val innerIndex = getInnerIndex(segmentIndex)
        if (innerIndex >= 0) {
            val value = list[innerIndex]
            parseEntry(value, entry)
        } else {
            parseEmptyEntry(entry)
        }
    }

    /**
     * Bits 16..47 form a 32-bit field: bit 31 feeds isBitmap and the rest gives position. Bits
     * 8..15 give frontEmptyCount, and bits 0..7 store validCount - 1, so 1..256. Example:
     * 0x0005800000100203 gives segment 5, field 0x80000010, frontEmptyCount 2 and validCount 4.
     */
    private fun parseEntry(value: Long, entry: MinBitmapSegmentEntry) {
        val position = value and 0x00FFFFFFFF0000L shr 16
        entry.isBitmap = position.getBit(31)
        entry.position = position.setFalse(31)
        entry.frontEmptyCount = (value and 0x00FF00L shr 8).toInt()
        entry.validCount = (value and 0xFFL).toInt() + 1
    }

    /**
     * A segment with no entry counts as entirely empty: all 256 slots in front, none valid.
     */
    private fun parseEmptyEntry(entry: MinBitmapSegmentEntry) {
        entry.position = -1L
        entry.isBitmap = false
        entry.frontEmptyCount = 256
        entry.validCount = 0
    }

    val lastSegmentEntry: Pair<Int, MinBitmapSegmentEntry>
        get() {
            val entry = MinBitmapSegmentEntry(-1L, false, 0, 0)
            return if (list.count > 0) {
                val value: Long = list.get(list.count - 1)
                parseEntry(value, entry)
                Pair<Int, MinBitmapSegmentEntry>(((value shr 48) and 0xFFFF).toInt(), entry)
            } else {
                Pair<Int, MinBitmapSegmentEntry>(-1, entry)
            }
        }

    // 切片从小到大进行排序，最后一个就是最大的。
    val lastSegmentIndex: Int
        get() =
            if (list.count > 0) list.getSegmentIndex(list.count - 1) else -1

    val secondLastSegmentIndex: Int
        get() =
            if (list.count > 1) list.getSegmentIndex(list.count - 2) else -1

    fun getPosition(index: Int): Int {
        val innerIndex = getInnerIndex(index)
        return if (innerIndex < 0) innerIndex else list.getPosition(innerIndex)
    }

    /**
     * Starts one before the first entry to visit. Every next() overwrites the same entry object,
     * so its values must be copied before the next call.
     */
    inner class MinBitmapSegmentEntryIterator(private var _innerIndex: Int) {
        private val _entry = MinBitmapSegmentEntry(-1, false, 0, 0)
        private var _segmentIndex = -1
        operator fun next(): Boolean {
            _innerIndex++
            return if (_innerIndex >= 0 && _innerIndex < list.count) {
                val value: Long = list.get(_innerIndex)
                parseEntry(value, _entry)
                _segmentIndex = ((value shr 48) and 0xFFFF).toInt()
                true
            } else {
                _entry.position =  -1L
                _entry.isBitmap = false
                _entry.frontEmptyCount = 0
                _entry.validCount = 0
                _segmentIndex = -1
                false
            }
        }

        val segmentIndex: Int
            get() = _segmentIndex
        val entry: MinBitmapSegmentEntry
            get() = _entry
    }

    fun getValidSegmentEntries(start: Int): MinBitmapSegmentEntryIterator {
        require(start >= 0)
        var innerIndex = getInnerIndex(start)
        // Found at k, the iterator starts at k - 1 so that next() lands on k. Absent with -(p +
        // 1), it starts at p - 1 so that next() lands on the first larger segment. Example: [3, 7,
        // 9] with start 5 gives 0, then segment 7.
        if (innerIndex < 0) innerIndex = -innerIndex - 2 else innerIndex--
        return MinBitmapSegmentEntryIterator(innerIndex)
    }

    protected fun clearCache() {
        _cachedRangeInnerIndex = -1
        _cachedRangeMax = -1
        _cachedRangeMin = -1
    }

    /**
     * The list must be ICloneable and its clone an IImmutableListSegmentInfo; if the clone is the
     * same list, this facade is reused with a cleared cache.
     */
    override fun clone(): MinImmutableListSegmentFacade {
        val cloneable = list as? ICloneable<*> ?: throw NotSupportedException("$list not support ICloneable.")
        val cloneList = cloneable.clone() as? IImmutableListSegmentInfo
            ?: throw NotSupportedException("$list clone() not override.")
        return if (cloneList === list) {
            clearCache()
            this
        } else MinImmutableListSegmentFacade(cloneList)
    }

    override fun close() {
        val closeable = list as? Closeable
        closeable?.close()
    }

    val validCount: Int get() = list.count
}
