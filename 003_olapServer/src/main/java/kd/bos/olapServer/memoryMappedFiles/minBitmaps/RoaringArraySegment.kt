/*
 * Stores one segment's set bits as a sorted list of 16-bit bit positions in a byte buffer, and
 * answers 64-bit word reads from that list. The layout is a short at offset holding the count
 * minus one, followed by the positions in ascending order. update appends whole words in rising
 * word order, and force writes the header, so force must run after the last update. get finds the
 * first position at or above a word's start with a binary search whose last result is cached, so
 * nearby reads reuse it. The companion rewrites array or bitmap segments in place into this form
 * when the position list takes fewer bytes.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class RoaringArraySegment(private val _buffer: IByteBuffer, private val offset: Long, private var _arrayCount: Int) : IMinBitmapSegment {

    /**
     * Positions start two bytes after offset, past the short header that force writes.
     */
    private val _indexOffset: Long = offset + 1 + 1
    private var _lastLongIndex = -1
    /**
     * Filled by binarySearch with the last searched key, the first stored position not below it,
     * and that position's array index. Any start in [min, max) therefore has its first candidate
     * at the inner index.
     */
    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1

    private val lastLongIndex: Int
        get() {
            // Positions ascend, so the last one gives the last word; for example, a last position
            // of 131 gives word 2. The value stays -1 on an empty segment.
            if (_lastLongIndex < 0 && _arrayCount > 0)
                _lastLongIndex = getBitIndex(_arrayCount - 1) / 64

            return _lastLongIndex
        }

    override operator fun get(index: Int): Long {
        require(index in 0..255)
        // Words past the last stored one have no bits, so no search is needed.
        if (_arrayCount <= 0 || index > lastLongIndex)
            return 0

        // Example: with positions [3, 70, 130] and index 1, start is 64 and end is 128. The search
        // lands on array index 1, and only 70 is below end, so the result is 1L shl 6.
        val start = index shl 6
        val end = start + java.lang.Long.SIZE
        // A start inside [min, max) reuses the inner index as an insertion point, and a start
        // equal to max is an exact hit there. Otherwise the search is narrowed to the side of the
        // cached index.
        var realIndex: Int = if (_cachedRangeMin < 0)
            binarySearch(0, _arrayCount - 1, start)
        else if (start >= _cachedRangeMin)
            if (start < _cachedRangeMax)
                -(_cachedRangeInnerIndex + 1)
            else if (start == _cachedRangeMax)
                _cachedRangeInnerIndex
            else
                binarySearch(_cachedRangeInnerIndex + 1, _arrayCount - 1, start)
        else
            binarySearch(0, _cachedRangeInnerIndex - 1, start)

        // A miss comes back as -(insertion point + 1), as in java.util.Arrays.binarySearch;
        // decoding it gives the first position not below start.
        if (realIndex < 0)
            realIndex = -realIndex - 1

        var bitmap: Long = 0
        // Positions before start cannot appear, because the scan begins at the first position not
        // below start; positions at or past end are skipped.
        while (realIndex < _arrayCount) {
            val bitIndex = getBitIndex(realIndex++)
            if (bitIndex < end)
                bitmap = bitmap or (1L shl (bitIndex - start))
        }

        return bitmap
    }

    /**
     * Appends only: index must exceed the last stored word or NotSupportedException is thrown,
     * which keeps positions sorted. Example: update(2, 0b1010) writes 129 and then 131, each being
     * 128 plus the bits already consumed plus the trailing-zero count.
     */
    override fun update(index: Int, value: Long): IMinBitmapSegment {
        require(index in 0..255)
        require(value != 0x0L)
        val lastLong = lastLongIndex
        if (lastLong >= index)
            throw NotSupportedException()

        var bitSet = value
        // Writing starts right after the current entries; the header count is left stale until
        // force.
        var position = _indexOffset + _arrayCount * 2
        var realBitIndex = 0
        while (bitSet != 0x0L) {
            val numberOfTrailingZero = java.lang.Long.numberOfTrailingZeros(bitSet)
            _buffer.putShort(position, ((index shl 6) + realBitIndex + numberOfTrailingZero).toShort())
            ++_arrayCount
            position += 2
            // Shifting by the zero count and then by one more drops the written bit without a
            // 64-bit shift, which Long ushr would treat as a shift by zero.
            bitSet = (bitSet ushr numberOfTrailingZero) ushr 1
            realBitIndex += numberOfTrailingZero + 1
        }

        _lastLongIndex = index
        return this
    }

    override fun force() {
        // The count is stored minus one, so up to 256 entries map to header values 0..255.
        require(_arrayCount in 1..256)
        _buffer.putShort(offset, (_arrayCount - 1).toShort())
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        throw NotSupportedException()
    }

    /**
     * Entries take two bytes each after the header, so this is the first byte after this segment.
     */
    override val nextSegmentOffset: Long get() {
        return _indexOffset + _arrayCount * 2
    }

    private fun getBitIndex(i: Int): Int {
        return _buffer.getShort(_indexOffset + i * 2).toInt()
    }

    /**
     * Halves the range while more than 32 entries remain, then scans linearly. The scan also
     * leaves the cache pointing at the first position not below key.
     */
    private fun binarySearch(lo: Int, hi: Int, key: Int): Int {
        var low = lo
        var high = hi
        _cachedRangeMin = key
        while (low + 32 <= high) {
            // ushr applies to the sum, because infix calls bind looser than +.
            val middleIndex = low + high ushr 1
            val middleValue = getBitIndex(middleIndex)
            if (middleValue < key)
                low = middleIndex + 1
            else if (middleValue <= key) {
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = middleIndex
                return middleIndex
            } else
                high = middleIndex - 1
        }
        var x = low
        while (x <= high) {
            val value = getBitIndex(x)
            if (value < key) {
                x++
                continue
            }
            _cachedRangeMax = value

            if (value == key) {
                _cachedRangeInnerIndex = x
                return x
            }

            break
        }

        if (x > high)
            // When the scan runs off the range, the next stored position bounds the cached range,
            // or Int.MAX_VALUE past the last entry.
            _cachedRangeMax = if (x < _arrayCount) getBitIndex(x) else Int.MAX_VALUE

        _cachedRangeInnerIndex = x
        return -(x + 1)
    }

    companion object {
        /**
         * Single-slot pools: getAndSet(null) hands the array to one caller only. A release refills
         * the slot only if it is empty; otherwise the array is dropped.
         */
        private val longArrayRef = AtomicReference<LongArray>()
        private val byteArrayRef = AtomicReference<ByteArray>()

        private fun getLongArrayCache(): LongArray {
            var longArray = longArrayRef.getAndSet(null)
            if (longArray == null)
                longArray = LongArray(256)

            return longArray
        }

        private fun releaseLongArrayCache(longArray: LongArray) {
            longArrayRef.compareAndSet(null, longArray)
        }

        private fun getByteArrayCache(): ByteArray {
            var byteArray = byteArrayRef.getAndSet(null)

            if (byteArray == null)
                byteArray = ByteArray(256)

            return byteArray
        }

        private fun releaseByteArrayCache(byteArray: ByteArray) {
            byteArrayRef.compareAndSet(null, byteArray)
        }

        /**
         * Reads the min-array layout: a count byte, then 9-byte records of a word-index byte and a
         * long. Converts only with at most 256 bits and when 2 + 2 * bits is below 1 + 9 * count;
         * for example, two records (19 bytes) allow up to 8 bits.
         */
        fun trySwitchRoaringArrayFromMinArray(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): RoaringArraySegment? {

            val position = entry.position
            val arrayCount = buffer.getByte(position).toInt()

            var allBitCount = 0
            val arraySegmentSpace = 1 * 1 + (1 + 8) * arrayCount // byte + ((byte + long) * arrayCount)
            var index = 0
            while (index < arrayCount) {
                val value = buffer.getLong(position + 1 + 1 + index * 9L)
                // The bit count only grows, so once the size test fails the loop can stop early.
                allBitCount += java.lang.Long.bitCount(value)

                // count(short) * array_count + short + byte <= 1 + 2 * count
                if (allBitCount > 256 || arraySegmentSpace <= 1 + 1 + allBitCount * 2)
                    return null

                ++index
            }

            // count(short) * array_count + short + byte <= 1 + 2 * count
            if (allBitCount > 256 || arraySegmentSpace <= 1 + 1 + allBitCount * 2)
                return null

            // Records are copied out first because the shorts written from position + 2 overwrite
            // them in place.
            val byteArray = getByteArrayCache()
            val longArray = getLongArrayCache()

            index = 0
            while (index < arrayCount) {
                byteArray[index] = buffer.getByte(position + 1L + index * 9L)
                longArray[index] = buffer.getLong(position + 1 + 1 + index * 9L)
                index++
            }

            val roaringArraySegment = RoaringArraySegment(buffer, position, 0)
            index = 0
            while (index < arrayCount) {
                // Word-index bytes are read unsigned. Records must be in ascending word order, or
                // update throws.
                roaringArraySegment.update(byteArray[index].toInt() and 0xFF, longArray[index])
                index++
            }

            roaringArraySegment.force()

            releaseByteArrayCache(byteArray)
            releaseLongArrayCache(longArray)

            return roaringArraySegment
        }

        /**
         * Reads the bitmap layout: validCount longs with no header, covering the words from
         * frontEmptyCount onward. Four longs (32 bytes) allow up to 14 bits.
         */
        fun trySwitchRoaringArrayFromMinBitmap(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): RoaringArraySegment? {
            val position = entry.position
            val validCount = entry.validCount

            var allBitCount = 0

            val bitmapSpace = 8 * validCount // validCount * long
            for (index in 0 until validCount) {
                val value = buffer.getLong(position + 8L * index)
                allBitCount += java.lang.Long.bitCount(value)

                // count(short) * array_count + short + byte <= 1 + 2 * count
                if (allBitCount > 256 || bitmapSpace <= 1 + 1 + allBitCount * 2)
                    return null
            }

            // count(short) * array_count + short + byte <= 1 + 2 * count
            if (allBitCount > 256 || bitmapSpace <= 1 + 1 + allBitCount * 2)
                return null

            val longArray = getLongArrayCache()
            for (index in 0 until validCount)
                longArray[index] = buffer.getLong(position + 8L * index)

            val roaringArraySegment = RoaringArraySegment(buffer, position, 0)
            val frontEmptyCount = entry.frontEmptyCount
            for (index in 0 until validCount) {
                if (longArray[index] != 0L) // empty longs take no space
                    roaringArraySegment.update(frontEmptyCount + index, longArray[index])
            }

            roaringArraySegment.force()

            releaseLongArrayCache(longArray)

            // The entry now describes an array segment at the same position.
            entry.isBitmap = false
            return roaringArraySegment
        }
    }
}
