/*
 * Answers run-length questions over an index space split into 256-slot segments. In each segment
 * one contiguous valid range starts after frontEmptyCount empty slots and spans validCount slots,
 * and every other slot is empty. Single lookups fill one reusable entry from the segment facade.
 * Run queries walk the facade's iterator of valid segments, starting at the queried segment, to
 * measure how far an empty or a valid run extends.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IIndexScanner

internal class MinIndexScanner(private val _indexes: MinBitmapListSegmentFacade) : IIndexScanner {
    /**
     * Reused by each isEmptyValue call instead of allocating an entry per lookup.
     */
    private val tempSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)
    override fun isEmptyValue(index: Int): Boolean {
        val segmentIndex = index / 256
        _indexes.fillSegmentEntry(segmentIndex, tempSegmentEntry)
        // Offset into the valid range; e.g. index 300 with frontEmptyCount 40 and validCount 10
        // gives 44 - 40 = 4, so the slot is valid.
        val real = index % 256 - tempSegmentEntry.frontEmptyCount
        return real < 0 || real >= tempSegmentEntry.validCount
    }

    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        val segmentIndex = index / 256
        val remainder = index % 256
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        if (validEntries.next()) {
            if (validEntries.segmentIndex == segmentIndex) {
                val len = validEntries.entry.frontEmptyCount - remainder
                if (len > 0) return len
                // The remainder lies inside the valid range, so no empties follow; past this point
                // it is beyond the valid end and the rest of the segment is empty.
                if (len + validEntries.entry.validCount > 0) return 0
                var emptyCount = 256 - remainder
                // 需要读取更多段
                if (validEntries.next()) {
                    val endSegmentIndex = validEntries.segmentIndex
                    require(endSegmentIndex > segmentIndex)
                    emptyCount += (endSegmentIndex - segmentIndex - 1) * 256
                    emptyCount += validEntries.entry.frontEmptyCount
                } else emptyCount += getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
                return emptyCount
            }
            // The first valid segment lies beyond this one, so the count is the rest of this
            // segment, every whole segment in between, and the leading empties of that later
            // segment.
            var emptyCount = 256 - remainder
            val endSegmentIndex = validEntries.segmentIndex
            emptyCount += (endSegmentIndex - segmentIndex - 1) * 256
            emptyCount += validEntries.entry.frontEmptyCount
            return emptyCount
        }
        //后面为空，直接计算需要补充多少空
        val emptyCount = 256 - remainder
        // With no later valid segment the sum equals maxEmptyCount (also on the matching branch
        // above): for index 300 and maxEmptyCount 100, 212 plus (400/256 - 2) * 256 + 144 = -112
        // gives 100.
        return emptyCount + getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
    }

    private fun getToLastEmptyCount(startSegmentIndex: Int, count: Int): Int {
        return (count / 256 - startSegmentIndex) * 256 + count % 256
    }

    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        val segmentIndex = index / 256
        var remainder = index % 256
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        var pre = segmentIndex - 1
        var validCount = 0
        // Only consecutive segments extend a run; a gap in segment numbers, or a first valid
        // segment other than the queried one, ends it.
        while (validEntries.next() && validEntries.segmentIndex == pre + 1) {
            val entry = validEntries.entry
            val validEnd = entry.validCount + entry.frontEmptyCount
            if (remainder < entry.frontEmptyCount || remainder >= validEnd) {
                return validCount
            }
            // E.g. index 250 in a full segment adds 6, then a next segment with frontEmptyCount 0
            // and validCount 10 adds 10, giving 16.
            validCount += validEnd - remainder
            if (validEnd < 256) return validCount
            // Once enough slots are found the result is capped at minValidCount, so it can be
            // smaller than the real run.
            if (validCount >= minValidCount) return minValidCount
            pre = validEntries.segmentIndex
            remainder = 0
        }
        return validCount
    }
}
