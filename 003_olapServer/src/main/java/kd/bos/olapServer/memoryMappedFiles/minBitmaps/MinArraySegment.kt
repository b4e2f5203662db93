/*
 * Holds up to 127 index/value pairs in a memory-mapped buffer as a sorted array. The layout is a
 * header count byte at offset, then 9-byte entries, each a one-byte index and an eight-byte value.
 * The companion's create reads the header byte to choose a roaring, inverted or plain array
 * segment. Indexes must arrive in ascending order. A full array turns into a MinBitmapSegment at
 * the same offset, so callers must keep whatever update returns.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.collections.IIndexValueIterator
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinArraySegment(private val _buffer: IByteBuffer, private val offset: Long, private var _arrayCount: Int) : IMinBitmapSegment {
    companion object {
        /**
         * The count shares the header byte with the inverted-segment flag in bit 7, so 127, the
         * largest 7-bit count, is the most entries a plain array segment can hold.
         */
        const val SwitchSize = 127

        private val indexesArrayRef = AtomicReference<IntArray>()

        private val indexesArray: IntArray
            get() {
                // Only one spare scratch array is kept. getAndSet(null) hands it to one caller at
                // a time, and any other caller meanwhile allocates its own; on release it goes
                // back only if the slot is empty.
                var indexesArray = indexesArrayRef.getAndSet(null)
                if (indexesArray == null) {
                    indexesArray = IntArray(SwitchSize)
                }

                return indexesArray
            }

        private fun releaseIndexesArrayCache(indexesArray: IntArray) {
            indexesArrayRef.compareAndSet(null, indexesArray)
        }

        private val valuesArrayRef = AtomicReference<LongArray>()

        private val valuesArray: LongArray
            get() {
                var valuesArray = valuesArrayRef.getAndSet(null)
                if (valuesArray == null) {
                    valuesArray = LongArray(SwitchSize)
                }

                return valuesArray
            }

        private fun releaseValuesArrayCache(valuesArray: LongArray) {
            valuesArrayRef.compareAndSet(null, valuesArray)
        }

        fun create(buffer: IByteBuffer, offset: Long): IMinBitmapSegment {
            //首字节：0 表示 Roaring 数组段，最高位为 1 表示反向数组段，否则为数组元素个数
            val arrayCount = buffer.getByte(offset).toInt() and 255
            if (arrayCount == 0)
                // The second byte stores the roaring count minus one, so 0..255 maps to 1..256.
                return RoaringArraySegment(buffer, offset, (buffer.getByte(offset + 1).toInt() and 255) + 1)
            if (arrayCount.getBit(7)) return MinInvArraySegment(buffer, offset, arrayCount and 127)
            return MinArraySegment(buffer, offset, arrayCount)
        }
    }

    private val _indexOffset: Long = offset + 1
    /**
     * Entry i has its index byte at offset + 1 + 9i and its value at offset + 2 + 9i.
     */
    private val _valueOffset: Long = offset + 2

    /**
     * -1 means the last index has not been read yet; the lastIndex getter loads it lazily from the
     * final entry.
     */
    private var _lastIndex: Int = -1

    /**
     * Lookup cache filled by binarySearch: the last key searched, the stored index found at or
     * after it, and that entry's position. Keys in [min, max) are known to be absent.
     */
    private var _cachedRangeMin: Int = -1
    private var _cachedRangeMax: Int = -1
    private var _cachedRangeInnerIndex: Int = -1

    val arrayCount: Int
        get() = _arrayCount

    private fun getIndex(i: Int): Int {
        return _buffer.getByte(_indexOffset + i * 9).toInt() and 255 //1+8
    }

    private fun getValue(i: Int): Long {
        return _buffer.getLong(_valueOffset + i * 9)
    }

    private val lastIndex: Int
        get() {
            if (_lastIndex < 0 && _arrayCount > 0) {
                _lastIndex = getIndex(_arrayCount - 1)
            }

            return _lastIndex
        }

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        val lastIndex = lastIndex
        if (lastIndex < index) {
            // Only a new, larger index on a full array triggers the switch; the update is then
            // applied to the new bitmap segment, which is returned.
            if (_arrayCount == SwitchSize) //数组长度到达了切换点
            {
                val bitmap = switchToBitmap()
                return bitmap.update(index, value)
            }

            val position = _indexOffset + _arrayCount * 9 //1+8
            _buffer.putByte(position, index.toByte())
            _buffer.putLong(position + 1, value)

            _arrayCount++
            _lastIndex = index
        } else if (lastIndex == index) {
            //替换尾部的值
            val position = _valueOffset + (_arrayCount - 1) * 9
            _buffer.putLong(position, value)
        } else if (lastIndex > index) {
            throw NotSupportedException()
        }


        return this
    }

    private fun switchToBitmap(): MinBitmapSegment {
        val indexes = indexesArray
        val values = valuesArray

        // Entries are copied out into the scratch arrays before a MinBitmapSegment is created at
        // this same offset.
        val iter = indexValueIterator
        run {
            var y = 0
            while (iter.next()) {
                indexes[y] = iter.index
                values[y] = iter.value
                ++y
            }
        }

        val bitmap = MinBitmapSegment(_buffer, offset, 0, 0)
        bitmap.addFromArray(indexes, values, this._arrayCount)
        releaseIndexesArrayCache(indexes)
        releaseValuesArrayCache(values)
        return bitmap
    }

    override fun get(index: Int): Long {
        if (_arrayCount > 0 && index <= lastIndex) {
            val realIndex: Int
            if (_cachedRangeMin < 0) {
                realIndex = binarySearch(0, this._arrayCount - 1, index)
            } else {
                // Example: with stored indexes 2, 5 and 9, get(6) misses and caches min 6, max 9
                // and position 2. A later get(7) then returns 0 without searching, and get(9)
                // reads position 2 directly.
                if (index >= _cachedRangeMin) //范围内
                    if (index < _cachedRangeMax)
                        realIndex = -(_cachedRangeInnerIndex + 1)
                    else if (index == _cachedRangeMax)
                        realIndex = _cachedRangeInnerIndex
                    else
                        realIndex = binarySearch(_cachedRangeInnerIndex + 1, this._arrayCount - 1, index)
                else
                    realIndex = binarySearch(0, _cachedRangeInnerIndex - 1, index)
            }

            // A negative search result means there is no entry, which reads as 0.
            return if (realIndex < 0) 0 else getValue(realIndex)
        }


        return 0
    }

    private fun binarySearch(lo: Int, hi: Int, key: Int): Int {
        var low = lo
        var high = hi

        _cachedRangeMin = key
        // Halving runs only while at least eight entries remain; smaller ranges are scanned
        // linearly. Here ushr binds looser than +, so the midpoint is (low + high) ushr 1.
        while (low + 7 <= high) //大于8个的时候才使用二分
        {
            val middleIndex = low + high ushr 1
            val middleValue = getIndex(middleIndex)

            if (middleValue < key) {
                low = middleIndex + 1
            } else if (middleValue <= key) {
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = middleIndex
                return middleIndex
            } else {
                high = middleIndex - 1
            }
        }


        var x = low
        while (x <= high) {
            val value = getIndex(x)
            if (value < key) {
            } else {
                _cachedRangeMax = value
                if (value == key) {
                    _cachedRangeInnerIndex = x
                    return x
                }
                break
            }
            ++x
        }

        // With no larger entry in range, max becomes the next stored index, or Integer.MAX_VALUE
        // past the end. The return value follows the -(insertion point + 1) convention.
        if (x > high) _cachedRangeMax = if (x < _arrayCount) getIndex(x) else Integer.MAX_VALUE
        _cachedRangeInnerIndex = x

        return -(x + 1)
    }

    override fun force() {
        // update leaves the header byte alone, so a new count shows in the buffer only after
        // force.
        _buffer.putByte(offset, _arrayCount.toByte())
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        // Example: stored indexes 3 through 10 give frontEmptyCount 3 and validCount 8.
        require(_arrayCount > 0)
        val front = getIndex(0)

        entry.position = offset
        entry.isBitmap = false
        entry.frontEmptyCount = front
        entry.validCount = lastIndex - entry.frontEmptyCount + 1
    }

    override val nextSegmentOffset: Long get() {
        // This is the byte just past the last 9-byte entry.
        return _indexOffset + _arrayCount * 9 //1+8
    }

    private val indexValueIterator: IIndexValueIterator
        get() {
            return IndexValueIterator()
        }

    private inner class IndexValueIterator : IIndexValueIterator {
        private var _i = -1

        /// 返回是否存在
        override operator fun next(): Boolean {
            // The position starts at -1, so the first next() moves to entry 0.
            ++_i
            return _i < _arrayCount
        }

        override val index: Int
            get() = getIndex(_i)

        override val value: Long
            get() = getValue(_i)
    }
}
