/*
 * Splits an index space into contiguous bands, each with its own element byte size, and finds the
 * band, and so the byte offset, for any index. Ranges are only appended. The last one is open to
 * Int.MAX_VALUE, and adding a new start truncates it there and places the new range's bytes right
 * after it. getRange caches its last hit, and every add or update clears that cache.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.tools.Res

abstract class DynamicSizeRangeCollectionT<T : DynamicSizeRange> {
    /**
     * Held as the base type because an Array<T> cannot be created for a non-reified T, so
     * elementData casts back.
     */
    private var items = emptyArray<DynamicSizeRange>()
    private fun elementData(index: Int): T {
        return items[index] as T
    }

    protected abstract fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): T

    fun add(start: Int, elementSize: Int) {
        require(elementSize > 0)

        if (items.isEmpty()) {
            require(start == 0)
            items = arrayOf<DynamicSizeRange>(createRange(0, Int.MAX_VALUE, elementSize, 0))
        } else {
            val last = items[items.size - 1]

            // Example: with a last range of (0, open, 1 byte, pos 0), add(100, 2) gives (0, 100,
            // 1, 0) and (100, open, 2, 100), since 100 one-byte elements end at byte 100.
            require(start > last.start)

            val startChanged = last.start
            val lastLength = (start - startChanged)
            val lastPositionChanged = last.position
            val lastChanged = createRange(startChanged, lastLength, last.elementByteSize, lastPositionChanged)
            val lastNew = createRange(start, Int.MAX_VALUE, elementSize,
                    last.position + last.elementByteSize.toLong() * lastChanged.length)

            val size = items.size
            // Copies the earlier ranges, puts the truncated copy in place of the old last range
            // and appends the new one.
            items = Array<DynamicSizeRange>(size + 1) { i ->
                when (i) {
                    (size - 1) -> lastChanged
                    (size) -> lastNew
                    else -> this.items[i]
                }
            }
        }

        // Cleared because the cached range may be the old, untruncated last range.
        _lastGetRange = null
    }

    @Throws(Throwable::class)
    fun addOrUpdate(start: Int, elementSize: Int) {
        require(elementSize > 0)

        if (items.isEmpty()) {
            require(start == 0)
            items = arrayOf<DynamicSizeRange>(createRange(0, Int.MAX_VALUE, elementSize, 0))
        } else {
            val last = items[items.size - 1]

            require(start >= last.start)

            // With the same start, only the element size of the last range changes, and its
            // position and open end are kept.
            if (start == last.start) {
                val lastChanged = createRange(start, last.length, elementSize, last.position)
                items[items.size - 1] = lastChanged
            } else {
                val startChanged = last.start
                val lastLength = (start - startChanged)
                val lastPositionChanged = last.position
                val lastChanged = createRange(startChanged, lastLength, last.elementByteSize, lastPositionChanged)
                val lastNew = createRange(start, Int.MAX_VALUE, elementSize,
                        last.position + last.elementByteSize * lastChanged.length)

                val size = items.size
                items = Array<DynamicSizeRange>(size + 1) { i ->
                    when (i) {
                        (size - 1) -> lastChanged
                        (size) -> lastNew
                        else -> this.items[i]
                    }
                }
            }
        }

        _lastGetRange = null
    }

    val count: Int
        get() = items.size

    operator fun get(rangeIndex: Int): T {
        return elementData(rangeIndex)
    }

    private var _lastGetRange: T? = null
    fun getRange(index: Int): T {
        val last = _lastGetRange
        if (null != last && last.include(index))
            return last

        // Small counts test from the last range backwards, which works because the ranges are
        // sorted and contiguous, so the first range catches any earlier index.
        val rtn = when (items.size) {
            0 -> throw Res.getRuntimeException(Res.DynamicSizeRangeCollectionTException_1)
            1 -> elementData(0)
            2 -> if (items[1].include(index)) elementData(1) else elementData(0)
            3 -> getRangeFor3(index)
            else -> getRangeForOther(index)
        }
        _lastGetRange = rtn
        return rtn
    }

    private fun getRangeForOther(index: Int): T {
        var lo = 0
        var hi = items.size - 1
        // Binary search on start positions. An index below 0 ends the loop and throws.
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            val v = items[mid]
            if (index < v.start) {
                hi = mid - 1
            } else if (v.include(index)) {
                return v as T
            } else {
                lo = mid + 1
            }
        }
        throw Res.getRuntimeException(Res.CommonException_3)
    }

    private fun getRangeFor3(index: Int): T {
        if (items[2].include(index)) {
            return elementData(2)
        } else {
            if (items[1].include(index)) {
                return elementData(1)
            } else {
                return elementData(0)
            }
        }
    }

    /**
     * Lays out the bands of 1 to 4 bytes, where a negative start skips a band. Starts must rise in
     * the order given because add requires increasing starts.
     */
    fun build(twoStart: Int, threeStart: Int, fourStart: Int)
    {
        // a 1-byte range covers the start when no other range begins at 0
        if (0 != twoStart && 0 != threeStart && 0 != fourStart)
            add(0, 1)


        if (twoStart >= 0)
            add(twoStart, 2)

        if (threeStart >= 0)
            add(threeStart, 3)


        if (fourStart >= 0)
            add(fourStart, 4)
    }
}
