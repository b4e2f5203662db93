/*
 * Adds write access to the segment entry list, packing each entry into one long. Entries can be
 * rewritten only for the last or second-last segment, or appended for a higher segment index.
 * Every update marks lookup caches stale, and the next getInnerIndex clears them before it
 * searches.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

class MinMutableListSegmentFacade(private val list: IMutableListSegmentInfo) :
    MinImmutableListSegmentFacade(list), IDataContainer {

    /**
     * Cached indexes of the last two segments, set only on append; -1 means they are read from the
     * list properties instead.
     */
    private var _lastSegmentIndexCache = -1
    private var _secondLastSegmentIndexCache = -1
    private var _shouldClearCache = false

    //更新最后一段或倒数第二段的段信息，或者在后面新增最后一段的信息
    fun update(segmentIndex: Int, value: MinBitmapSegmentEntry) {
        // Bounds match the packed fields: 16 bits for the segment index, 8 for frontEmptyCount and
        // 8 for validCount - 1, so validCount 256 is stored as 255.
        require(segmentIndex >= 0 && segmentIndex <= 65535) { "$segmentIndex" }
        require(value.position >= 0)
        require(value.frontEmptyCount in 0..255)
        require(value.validCount in 1..256)
        val lastSegmentIndex =
            if (_lastSegmentIndexCache < 0) {
                this.lastSegmentIndex
            } else {
                _lastSegmentIndexCache
            }
        val secondLastSegmentIndex =
            if (_secondLastSegmentIndexCache < 0) {
                this.secondLastSegmentIndex
            } else {
                _secondLastSegmentIndexCache
            }

        if (lastSegmentIndex == segmentIndex) {
            list[list.count - 1] = assembleEntry(segmentIndex, value)
        } else if (secondLastSegmentIndex == segmentIndex) {
            list[list.count - 2] = assembleEntry(segmentIndex, value)
        } else if (segmentIndex > lastSegmentIndex) {
            list.add(assembleEntry(segmentIndex, value))
            _secondLastSegmentIndexCache = _lastSegmentIndexCache
            _lastSegmentIndexCache = segmentIndex
        } else {
            throw NotSupportedException()
        }
        _shouldClearCache = true
    }

    override fun getInnerIndex(target: Int): Int {
        if (_shouldClearCache) {
            clearCache()
            _shouldClearCache = false
        }
        return super.getInnerIndex(target)
    }

    // 布局：段序号在48位以上，位置在16~47位（第31位标记位图段），前部空值数在8~15位，有效数减一在低8位
    private fun assembleEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry): Long {
        // Example: segment 2, non-bitmap position 4096, frontEmptyCount 10 and validCount 246 pack
        // to 0x0002000010000AF5.
        var position = entry.position
        if (position > Int.MAX_VALUE) {
            throw NotSupportedException()
        }

        if (entry.isBitmap) {
            position = position.setTrue(31)
        }

        return (segmentIndex.toLong() shl 48) or
                ((position.toLong() shl 16) and 0xffffffff0000L) or
                (entry.frontEmptyCount.toLong() shl 8) or
                (entry.validCount - 1).toLong()
    }

    /**
     * Flushes only when the wrapped list is itself a data container.
     */
    override fun force() {
        (list as? IDataContainer)?.force()
    }

}
