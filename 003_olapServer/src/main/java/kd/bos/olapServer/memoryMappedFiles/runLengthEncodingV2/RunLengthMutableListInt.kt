/*
 * Appends ints to a run-length encoded buffer, segment by segment. Each add first makes sure the
 * right segment is loaded or started (nextSegment), then widens the element size if the value
 * needs it (resizeIntBytes), then adds the value to the segment in memory. The last segment lives
 * only in _currentSegment until forceCurrentSegment writes its offset to indexes, which happens
 * when the next segment starts and in force(). Growing the buffer calls clearCache, which drops
 * the loaded segment so it is rebuilt over the new buffer. mainMetadata.count is written only by
 * force().
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapter
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapter1
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthArraySegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment
import kd.bos.olapServer.tools.Res

/**
 * Append-only form of [RunLengthImmutableListInt]. Each segment of SegmentElementCount values
 * starts as a run-length array segment and turns into a simple segment when its runs no longer
 * fit. indexes keeps every segment's start offset, with bit 63 set for array segments, and the
 * element width widens from the segment being filled as larger values arrive.
 */
internal class RunLengthMutableListInt : RunLengthImmutableListInt, IMutableListInt, IDataContainer {

    companion object {
        // grows in 256KB steps, multiplying the step by 4 every 4 steps until it reaches 16MB
        fun getNextCapacity(minCapacity: Long): Long {
            // Steps run 256KB four times up to 1MB, then 1MB four times up to 5MB, then 4MB four
            // times up to 21MB, then 16MB each after that. For example, a minimum of 300KB gives
            // 512KB, and a minimum of 6MB gives 9MB.
            var expansionSize: Long = 1024 * 256
            var i = 0
            val mB16 = 1024 * 1024 * 16
            var newSize = 0L
            while (newSize < minCapacity) {
                if (i == 4 && expansionSize < mB16) {
                    i = 0
                    expansionSize = expansionSize * 4
                }

                i += 1
                newSize += expansionSize
                // An overflowing sum is clamped to Long.MAX_VALUE, which ends the loop for any
                // minCapacity.
                if (newSize < 0) {
                    newSize = Long.MAX_VALUE
                }
            }

            return newSize
        }
    }

    private val indexes: IMutableCanSetListLong

    /**
     * Values at or above this bound make add widen the element size first.
     */
    private var _maxValue = 0
    private var _lastRange: DynamicIntAdapter
    /**
     * -1 and null mean no segment is loaded; nextSegment or getSegment rebuilds it on demand.
     */
    private var _currentSegmentIndex = -1
    private var _currentSegment: RunLengthSegment? = null

    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata)
            : this(MutableCanSetListLong(indexesMetadata), mainMetadata)

    constructor(indexes: IMutableCanSetListLong, mainMetadata: RunLengthMetadata) : super(indexes, mainMetadata) {
        this.indexes = indexes
        // A new list starts at 1-byte width, so values below 256 need no widening.
        if (_count == 0) {
            _maxValue = 256
            _lastRange = DynamicIntAdapter1(0, Int.MAX_VALUE)
        } else {
            _lastRange = _ranges[_ranges.count - 1]
            // _maxValue is the exclusive upper bound of the current width.
            _maxValue = when (_lastRange.elementByteSize) {
                1 -> 256
                2 -> 65536
                3 -> 1024 * 1024 * 16
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.CommonException_4, _lastRange.elementByteSize)
            }
        }
    }

    /**
     * Only indexes is cloned; the clone is built over the same mainMetadata, so both read the same
     * encoded data.
     */
    override fun clone(): RunLengthMutableListInt {
        val list = indexes
        if (list is ICloneable<*>) {
            return RunLengthMutableListInt(list.clone() as? IMutableCanSetListLong
                ?: throw NotSupportedException("$list clone() not override."), mainMetadata)
        }

        throw NotSupportedException("$list not support ICloneable.")
    }

    override fun add(value: Int): Int {
        val newIndex = _count
        require(value >= 0)
        // The segment index changes on the first add of each segment, and also after clearCache
        // has set _currentSegmentIndex to -1.
        val segmentIndex = newIndex shr SegmentIndexMark
        if (segmentIndex != _currentSegmentIndex) {
            nextSegment()
        }

        // After nextSegment, because resizeIntBytes re-encodes the loaded current segment.
        if (value >= _maxValue) {
            resizeIntBytes(value)
        }

        // The segment may return a different object, for example when an array segment turns
        // simple, so the result replaces the current segment.
        _currentSegment = _currentSegment!!.add(value)
        _count += 1
        return newIndex
    }

    /**
     * An empty list starts segment 0 at offset 0. Otherwise the last segment is reloaded if it was
     * dropped, or forced if it was loaded. When _count is a multiple of the segment size, a new
     * array segment is started where the last one ends.
     */
    private fun nextSegment() {
        if (_count == 0) {
            resize(0)
            _currentSegment = RunLengthArraySegment(_buffer, 0L, _lastRange, 0)
            _currentSegmentIndex = 0
        } else {
            var segmentIndex = (_count - 1) shr SegmentIndexMark
            if (_currentSegment == null) {
                _currentSegment = getSegment(segmentIndex)
            } else {
                forceCurrentSegment()
            }

            if ((_count and IndexMark) == 0) {
                // The offset is read before resize, because resize clears _currentSegment.
                val nextSegmentOffset = _currentSegment!!.getNextSegmentOffset()
                resize(nextSegmentOffset)
                segmentIndex += 1
                _currentSegment = RunLengthArraySegment(_buffer, nextSegmentOffset, _lastRange, 0)
                _currentSegmentIndex = segmentIndex
            }
        }
    }

    /**
     * Records the segment start in indexes. Only the next free slot or the last slot may be
     * written.
     */
    private fun forceCurrentSegment() {
        val segment = _currentSegment ?: return
        var value = segment.offset
        if (segment is RunLengthArraySegment) {
            // Bit 63 marks the array form, so a reader can tell the two segment kinds apart from
            // the stored offset alone.
            value = value.setTrue(63)
        }

        if (_currentSegmentIndex == indexes.count) {
            indexes.add(value)
        } else {
            if (_currentSegmentIndex != indexes.count - 1) {
                throw Res.getRuntimeException(Res.RunLengthMutableListIntException_1, _currentSegmentIndex,
                    indexes.count, indexes.count - 1)
            }

            indexes[_currentSegmentIndex] = value
        }

        segment.force()
    }

    private fun resize(nextSegmentOffset: Long) {
        val capacity = _buffer.capacity
        // A segment takes at most 65536 values of 4 bytes past its start.
        val minCapacity = nextSegmentOffset + SegmentElementCount * 4L
        if (capacity < minCapacity) {
            // Segments hold the old _buffer, so clearCache drops them and they are rebuilt over
            // the new buffer.
            _buffer = mainMetadata.resize(getNextCapacity(minCapacity))
            clearCache()
        }
    }

    override fun clearCache() {
        super.clearCache()
        _currentSegment = null
        _currentSegmentIndex = -1
    }

    override fun getSegment(segmentIndex: Int): RunLengthSegment {
        // The last segment comes from _currentSegment, which holds additions not yet forced.
        if (segmentIndex == (_count - 1) shr SegmentIndexMark) {
            if (_currentSegment == null) {
                _currentSegment = buildSegment(segmentIndex, indexes[segmentIndex])
                _currentSegmentIndex = segmentIndex
            }

            return _currentSegment!!
        } else {
            return super.getSegment(segmentIndex)
        }
    }

    /**
     * Adding 300 at 1-byte width gives elementSize 2. The range from the current segment onward
     * becomes 2 bytes wide, _maxValue becomes 65536, and the current segment is re-encoded by
     * clone.
     */
    private fun resizeIntBytes(value: Int) {
        // Below 256 takes 1 byte, below 65536 takes 2, below 16777216 takes 3, otherwise 4.
        val elementSize = when {
            value < 256 -> 1
            value < 65536 -> 2
            value < 16777216 -> 3
            else -> 4
        }

        if (elementSize != _lastRange.elementByteSize) {
            val segmentIndex = _count shr SegmentIndexMark
            _ranges.addOrUpdate(segmentIndex, elementSize)
            _lastRange = _ranges[_ranges.count - 1]
            // Each start is that of the first range with that width, or -1 when no range has it.
            mainMetadata.twoByteStart = getStartByByteSize(2)
            mainMetadata.threeByteStart = getStartByByteSize(3)
            mainMetadata.fourByteStart = getStartByByteSize(4)
            _maxValue = when (elementSize) {
                1 -> 256
                2 -> 65536
                3 -> 16777216
                else -> Int.MAX_VALUE
            }

            _currentSegment = _currentSegment!!.clone(_lastRange)
        }
    }

    private fun getStartByByteSize(byteSize: Int): Int = (0 until _ranges.count).map { _ranges[it] }
            .firstOrNull { it.elementByteSize == byteSize }?.start
            ?: -1

    /**
     * Records the current segment in indexes, stores the count, then flushes indexes and the
     * metadata, in that order.
     */
    override fun force() {
        forceCurrentSegment()
        mainMetadata.count = _count
        (indexes as? IDataContainer)?.force()
        mainMetadata.force()
    }
}
