/*
 * Keeps a sorted list of packed segment entries and looks them up by segment index, using a search
 * that caches the last lookup's result. Each search records the target, the first stored index at
 * or above it, and that index's position. Later lookups that fall inside the same gap are answered
 * without searching, and all others search only on one side. Writers set shouldClearCache, and the
 * cache is dropped at the next lookup.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong

//value: segmentIndex:short:48, position:long:32, frontEmptyCount:byte:8, validCount:byte:8
internal class MinBitmapListSegmentEntry(metadata: ListMetadata) : MutableCanSetListLong(metadata) {

    var shouldClearCache = false
    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1

    /**
     * Returns the entry's position when the segment index is stored, else -(insertion point + 1);
     * with [2,5,9], target 6 returns -3, and a following target 7 returns -3 from the cache since
     * 6 <= 7 < 9.
     */
    fun getInnerIndex(target: Int): Int {
        if (shouldClearCache) {
            clearCache()
            shouldClearCache = false
        }
        return if (_cachedRangeMin < 0) {
            binarySearch(0, this.count - 1, target)
        } else {
            if (target >= _cachedRangeMin) {
                if (target < _cachedRangeMax) {
                    -(_cachedRangeInnerIndex + 1)
                } else if (target == _cachedRangeMax) {
                    _cachedRangeInnerIndex
                } else { //target > _cachedRangeMax
                    binarySearch(_cachedRangeInnerIndex + 1, this.count - 1, target)
                }
            } else { //target < _cachedRangeMin
                binarySearch(0, _cachedRangeInnerIndex - 1, target)
            }
        }
    }

    private fun binarySearch(lo: Int, hi: Int, target: Int): Int {
        //当query很小的时候，使用二分法的效果不佳
        val threshold = 8
        var low = lo
        var high = hi
        this._cachedRangeMin = target
        // Halves the range until at most eight entries remain, then scans them linearly.
        while (low + threshold <= high) {
            val mid = (low + high) ushr 1 //(low + high) / 2
            val middleValue = buffer.getShort(mid.toLong() * 8L).toIntNoNegative()
            if (middleValue < target) {
                low = mid + 1
            } else if (middleValue > target) {
                high = mid - 1
            } else { //找到
                this._cachedRangeMax = this._cachedRangeMin
                this._cachedRangeInnerIndex = mid
                return mid
            }
        }
        //当query很小的时候：
        val scanHi = high
        var i = low
        while (i <= scanHi) {
            val value = buffer.getShort(i.toLong() * 8L).toIntNoNegative()
            if (value < target) {
                i++
            } else {
                this._cachedRangeMax = value
                if (value == target) {
                    this._cachedRangeInnerIndex = i
                    return i
                } else {
                    break
                }
            }
        }
        // The scan ran off its window, so the next stored index bounds the gap, or Int.MAX_VALUE
        // past the end of the list.
        if (i > scanHi) {
            this._cachedRangeMax =
                if (i < this.count) buffer.getShort(i.toLong() * 8L).toIntNoNegative() else Int.MAX_VALUE
        }
        this._cachedRangeInnerIndex = i
        return -(i + 1)
    }

    fun getLastSegmentIndex(): Int {
        return if (count > 0) buffer.getShort((this.count - 1).toLong() * 8L).toIntNoNegative() else -1
    }

    fun getPosition(segmentIndex: Int): Int {
        val innerIndex = getInnerIndex(segmentIndex)
        return if (innerIndex < 0) {
            innerIndex
        } else {
            // Reads the 32-bit position field and clears bit 31, which holds the bitmap flag.
            buffer.getInt(innerIndex * 8L + 2).setFalse(31)
        }
    }

    override fun getMinSize(validCount: Int): Int {
        val minSize = 500
        // At least 500; beyond that, 2047 is added, so 1000 yields 3047.
        return if (validCount < minSize) minSize else validCount + 2047
    }

    fun clearCache() {
        _cachedRangeMin = -1
        _cachedRangeMax = -1
        _cachedRangeInnerIndex = -1
    }
}
