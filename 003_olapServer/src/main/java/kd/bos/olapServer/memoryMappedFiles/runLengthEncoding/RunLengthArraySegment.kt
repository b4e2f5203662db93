/*
 * Stores a run-length encoded sequence of nonnegative Ints as an array of fixed-size entries, each
 * a two-byte start index followed by a value written through the current adapter. The header short
 * at the segment offset holds the entry count and doubles as entry 0's start slot, whose start is
 * taken as 0. Lookups binary-search the start indices and reuse the last result, appends add an
 * entry only when the value changes, and force must run to persist the entry count.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class RunLengthArraySegment(buffer: IByteBuffer, offset: Long, currentAdapter:DynamicIntAdapter,count:Int) : RunLengthSegment(buffer,offset,currentAdapter,count){

    /**
     * Entry count read from the header at construction; add changes it only in memory until force
     * writes it back.
     */
    private var _arrayCount = _buffer.getShort(_offset).toIntNoNegative()
    private val _intBytes = _currentAdapter.elementByteSize
    /**
     * Entry limit past which add converts to a simple segment: for 1-byte values 65536*1/3-1 =
     * 21844, for 4-byte values 262144/6-1 = 43689.
     */
    private val _maxArrayCount = 65536 * _intBytes / (2 + _intBytes) - 1

    /**
     * 考虑: 树枝尽量保存在CPU缓存中, 叶子尽量不影响CPU缓存
     */
    private var _cachedRangeMin = -1
    /**
     * With _cachedRangeMin (the last search target), holds the start of the entry at or after that
     * target, or Int.MAX_VALUE past the end; -1 in _cachedRangeMin means no cache.
     */
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1
    /**
     * Entries per 64 bytes, e.g. 16 for 2-byte values; binary search stops once its window is this
     * small and scans linearly.
     */
    private val _L1Count = 64 / (2 + _intBytes)

    /**
     * -1 means not yet known; getLastValue reads it from the last entry on demand.
     */
    private var _lastValue = -1

    override fun iterator(): IntIterator {
        return ValueIterator()
    }

    override fun createInstance(newAdapter: DynamicIntAdapter): RunLengthSegment {
        return RunLengthArraySegment(_buffer,_offset,newAdapter,0)
    }

    /**
     * Entry 0 shares its start slot with the header, so the size is exactly entry count times
     * entry width: three runs of 2-byte values take 12 bytes.
     */
    override fun getNextSegmentOffset(): Long {
        return _offset + _arrayCount * (2 + _intBytes)
    }

    override fun get(index: Int): Int {
        return readValue(getArrayIndex(index))
    }

    /**
     * Maps an element index to the entry whose run holds it; a search result -(x+1) means entry x
     * starts after the index, so entry x-1 covers it.
     */
    private fun getArrayIndex(index: Int):Int{
        val count = _count
        require(index in 0 until count)
        val realIndex = if(_cachedRangeMin < 0){
            binarySearch(0, _arrayCount-1, index)
        }else if(index >= _cachedRangeMin){
            // Between the last target and the next start, the answer is the entry before the
            // cached one, with no search.
            if(index < _cachedRangeMax){
                //可能落在树枝不完整的区间
                -(_cachedRangeInnerIndex+1)
            }else if(index == _cachedRangeMax){
                _cachedRangeInnerIndex
            } else{
                binarySearch(_cachedRangeInnerIndex + 1,_arrayCount - 1,index)
            }
        }else{
            binarySearch(0, _cachedRangeInnerIndex - 1,index)
        }

        // Example: starts 0, 5, 9 and index 7 stop the scan at x = 2, giving -3, and -(-3)-2 = 1,
        // the run starting at 5.
        return if(realIndex < 0){
            -realIndex - 2
        }else{
            realIndex
        }
    }

    /**
     * Returns the entry whose start equals target, or -(x+1) where x is the first entry starting
     * after it, and records target, that start and x in the cache fields.
     */
    private fun binarySearch(lo:Int, hi:Int, target:Int):Int{
        var low = lo
        var high = hi
        _cachedRangeMin = target

        while(low + _L1Count <= high){
            val mid = (low + high).ushr(1)
            val middleValue = readIndex(mid)
            if(middleValue < target){
                low = mid + 1
            }else{
                if(middleValue <= target){
                    _cachedRangeMax = _cachedRangeMin
                    _cachedRangeInnerIndex = mid
                    return mid
                }
                high = mid - 1
            }
        }

        var x = low
        while(x <= high){
            val value = readIndex(x)
            if(value < target){
                ++x
            }else{
                _cachedRangeMax = value
                if(value == target){
                    _cachedRangeInnerIndex = x
                    return x
                }
                break
            }
        }

        // Every entry in the window started before target, so the next start is read from entry x,
        // or Int.MAX_VALUE when x is past the last entry.
        if(x > high){
            _cachedRangeMax = if(x < _arrayCount) readIndex(x)
            else Int.MAX_VALUE
        }
        _cachedRangeInnerIndex = x
        return -(x+1)
    }

    private fun readIndex(arrayIndex: Int):Int{
        // Entry 0's start slot holds the header count, so its start is fixed at 0 instead of read.
        return if(arrayIndex == 0) 0
        else _buffer.getShort(_offset+arrayIndex*(2+_intBytes)).toIntNoNegative()
    }

    private fun readValue(arrayIndex: Int):Int{
        return _currentAdapter.read(_buffer,_offset+arrayIndex*(2+_intBytes)+2)
    }

    override fun add(value: Int): RunLengthSegment {
        if(value != getLastValue()){
            // The returned segment may replace this one, so callers must keep using the result of
            // add.
            if(_arrayCount > _maxArrayCount){
                //当ArraySegment容纳不下时, 改变实现
                val newSegment = switchToSimple()
                return newSegment.add(value)
            }
            val position = _offset + _arrayCount * (2 + _intBytes)
            // The first entry sits at the segment offset, so writing its start would overwrite the
            // header.
            if(_count > 0){
                _buffer.putShort(position, _count.toShort())
            }
            _currentAdapter.write(_buffer,position + 2, value)
            _arrayCount++
            _lastValue = value
            // A new entry ends the previous last run, so cached bounds such as Int.MAX_VALUE would
            // be wrong and are dropped.
            _cachedRangeMin = -1
        }
        _count++
        return this
    }

    /**
     * Copies elements start through end inclusive into result from destPos, filling each run's
     * slots with its value up to the next start or end+1.
     */
    override fun batchGet(start: Int, end: Int,result:IntArray,destPos: Int) {
        var startArrayIndex = getArrayIndex(start)
        var index = start
        while (index <= end){
            val currentValue = readValue(startArrayIndex)
            ++startArrayIndex

            val rangeMax = if(startArrayIndex < _arrayCount){
                val nextArrayIndex = readIndex(startArrayIndex)
                if(nextArrayIndex <= end) nextArrayIndex else end + 1
            }else{
                end + 1
            }

            for(i in (destPos + (index-start)) until (destPos + (rangeMax-start))){
                result[i] = currentValue
            }
            index = rangeMax
        }
    }

    private fun getLastValue(): Int{
        // Negative means unknown here, since the adapters reject negative values on write.
        if(_lastValue < 0 && _arrayCount > 0){
            _lastValue = readValue(_arrayCount-1)
        }
        return _lastValue
    }

    /**
     * Until this runs, a new instance over the same bytes reads the old entry count from the
     * header.
     */
    override fun force() {
        _buffer.putShort(_offset, _arrayCount.toShort())
    }

    private fun switchToSimple():RunLengthSegment{
        // Values are copied out first because the simple segment is rebuilt from count 0 at this
        // same buffer offset.
        val values = getValuesCache(_count)
        for((index, value)  in this.withIndex()){
            values[index] = value
        }
        var newSegment:RunLengthSegment = RunLengthSimpleSegment(_buffer,_offset,_currentAdapter,0)
        for(i in 0 until _count){
            newSegment = newSegment.add(values[i])
        }
        releaseValuesCache(values)
        return newSegment
    }

    companion object{
        private val _valuesArrayCache = AtomicReference<IntArray>()
        /**
         * getAndSet(null) hands the single cached array to one caller at a time; a missing or too
         * small array is replaced by a new one, and only the first size slots are used.
         */
        private fun getValuesCache(size: Int): IntArray {
            val valuesArray = _valuesArrayCache.getAndSet(null)
            return if (valuesArray == null || valuesArray.size < size) {
                IntArray(size)
            } else {
                valuesArray
            }
        }
        private fun releaseValuesCache(valuesArray: IntArray) {
            // The array is returned only if the slot is still empty, so at most one array is kept.
            _valuesArrayCache.compareAndSet(null, valuesArray)
        }
    }

    private inner class ValueIterator  : IntIterator() {

        private var _i = 0
        private var _arrayI = 0
        /**
         * Start of the next run; -1 makes the first call read entry 0, and the last run ends at
         * _count.
         */
        private var _rangeMax = -1
        private var _currentValue = -1
        override fun nextInt(): Int {
            val count = _count
            if(_i < 0 || count <= _i)throw IndexOutOfBoundsException()
            if(_i >= _rangeMax){
                nextRange()
            }
            ++_i
            return _currentValue
        }

        private fun nextRange(){
            _currentValue = readValue(_arrayI)
            ++_arrayI
            //_arrayI可能等于_arrayCount,这时取_count作为_rangeMax的值
            _rangeMax = if(_arrayI < _arrayCount) readIndex(_arrayI) else _count
        }

        override fun hasNext(): Boolean {
            val count = _count
            return 0 <= _i && count > _i
        }

    }

}
