/*
 * Answers run-length queries over positions grouped into segments of 256, where each stored
 * segment entry holds one contiguous valid run that starts after frontEmptyCount positions and
 * spans validCount positions. Both counting methods iterate the entries that _indexes returns from
 * the start segment onward, and any segment not returned counts as fully empty. isEmptyValue tests
 * a single position against its own segment's entry.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

class MinIndexScanner(private val _indexes: MinImmutableListSegmentFacade) : IIndexScanner {

    /**
     * Refilled by each isEmptyValue call, so every call overwrites the previous entry's fields.
     */
    private val _tempSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)

    /**
     * Returns 0 when index is not valid. A run continues into the next segment only if it reaches
     * position 256 and that adjacent segment's run starts at 0. Example: index 300 is segment 1,
     * inner 44; with frontEmptyCount 10 and validCount 246 the count is 212, which a minValidCount
     * of 100 caps to 100.
     */
    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        val startSegmentIndex = index / 256
        var startInnerIndex = index % 256
        val validEntries = _indexes.getValidSegmentEntries(startSegmentIndex)
        var previousSegmentIndex = startSegmentIndex - 1
        var resCount = 0
        while (validEntries.next()) {
            // A gap in the returned segment indexes means empty positions, which ends the run; on
            // the first pass this is a start segment that was not returned.
            if (validEntries.segmentIndex != previousSegmentIndex + 1) break
            val entry = validEntries.entry
            val validEndInnerIndex = entry.validCount + entry.frontEmptyCount
            if (startInnerIndex < entry.frontEmptyCount || startInnerIndex >= validEndInnerIndex) break
            val curCount = validEndInnerIndex - startInnerIndex//当前段还有多少个有效值
            resCount += curCount
            // A run ending inside its segment returns its full count, even above minValidCount.
            if (validEndInnerIndex < 256) {//当前段结束
                break
            }
            if (resCount >= minValidCount) {
                resCount = minValidCount//有超出范围时重置为最小有效范围
                break
            }
            previousSegmentIndex = validEntries.segmentIndex
            startInnerIndex = 0
        }
        return resCount
    }

    /**
     * Example: index 300 in absent segment 1, with segment 4 next and its frontEmptyCount 5, gives
     * 212 + 2 * 256 + 5 = 729. While a later segment exists, the result is not bounded by
     * maxEmptyCount.
     */
    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        val startSegmentIndex = index / 256
        val startInnerIndex = index % 256
        var resCount: Int
        val validEntries = _indexes.getValidSegmentEntries(startSegmentIndex)
        val startSegmentEntry = validEntries.next()
        if (startSegmentEntry) {
            if (validEntries.segmentIndex == startSegmentIndex) {
                val curEmptyCount = validEntries.entry.frontEmptyCount - startInnerIndex
                if (curEmptyCount > 0) {//当前段有空值,返回空值数量
                    resCount = curEmptyCount
                } else if (curEmptyCount + validEntries.entry.validCount > 0) {
                    //当前段有有效值,返回0
                    resCount = 0
                } else {
                    resCount = 256 - startInnerIndex
                    if (validEntries.next()) {
                        val nextValidSegmentIndex = validEntries.segmentIndex
                        require(nextValidSegmentIndex > startSegmentIndex)
                        resCount += (nextValidSegmentIndex - startSegmentIndex - 1) * 256
                        resCount += validEntries.entry.frontEmptyCount
                    } else {//文件结束了
                        // With no later segment the total always equals maxEmptyCount: for index
                        // 300 and maxEmptyCount 1000, 212 + 788 = 1000.
                        resCount += getToLastEmptyCount(startSegmentIndex + 1, index + maxEmptyCount)
                    }
                }
            } else {
                resCount = 256 - startInnerIndex
                val nextValidSegmentIndex = validEntries.segmentIndex
                resCount += (nextValidSegmentIndex - startSegmentIndex - 1) * 256
                resCount += validEntries.entry.frontEmptyCount
            }
        } else {//整个为空
            resCount = 256 - startInnerIndex
            resCount += getToLastEmptyCount(startSegmentIndex + 1, index + maxEmptyCount)
        }
        return resCount
    }

    /**
     * Equals count - startSegmentIndex * 256.
     */
    private fun getToLastEmptyCount(startSegmentIndex: Int, count: Int): Int {
        val lastSegmentIndex = count / 256
        val lastInnerIndex = count % 256
        return (lastSegmentIndex - startSegmentIndex) * 256 + lastInnerIndex
    }

    override fun isEmptyValue(index: Int): Boolean {
        val segmentIndex = index / 256
        val innerIndex = index % 256
        _indexes.fillSegmentEntry(segmentIndex, _tempSegmentEntry)
        val rightInnerIndex = innerIndex - _tempSegmentEntry.frontEmptyCount
        return rightInnerIndex < 0 || rightInnerIndex >= _tempSegmentEntry.validCount
    }
}
