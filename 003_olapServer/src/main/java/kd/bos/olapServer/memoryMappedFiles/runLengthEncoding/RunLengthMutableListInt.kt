/*
 * Extends the run-length list so values can be appended. `add` writes into the current last
 * segment, and after every 65536 elements it records that segment's start in `indexes` and opens a
 * new empty array segment. A value at or above the current width limit widens the byte size from
 * the current segment on, updates the metadata start markers, and rewraps the current segment. The
 * buffer grows ahead of each new segment, which clears the caches, and `force` must run for the
 * count, index list and metadata to be written out.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.tools.Res

class RunLengthMutableListInt : RunLengthImmutableListInt, IMutableListInt, IDataContainer {

    companion object {
        // grows in 256KB steps, multiplying the step by 4 every 4 steps until it reaches 16MB
        fun getNextCapacity(minCapacity: Long): Long {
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
                if (newSize < 0) {
                    newSize = Long.MAX_VALUE
                }
            }

            return newSize
        }
    }

    /**
     * The same object the base class reads, kept here with its settable type so segment starts can
     * be written.
     */
    private val indexes: IMutableCanSetListInt

    /**
     * Exclusive upper bound for the current byte width; adding a value at or above it triggers
     * widening.
     */
    private var _maxValue = 0
    private var _lastRange: DynamicIntAdapter
    private var _currentSegmentIndex = -1
    /**
     * The segment that appends go to; resetting it to null and -1 in `clearCache` forces the next
     * `add` to go through `nextSegment` again.
     */
    private var _currentSegment: RunLengthSegment? = null

    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata)
            : this(MutableListInt(indexesMetadata), mainMetadata)

    constructor(indexes: IMutableCanSetListInt, mainMetadata: RunLengthMetadata) : super(indexes, mainMetadata) {
        this.indexes = indexes
        // An empty list starts at one byte per value with a single range from segment 0.
        if (_count == 0) {
            _maxValue = 256
            _lastRange = DynamicIntAdapter1(0, Int.MAX_VALUE)
        } else {
            // Otherwise the width limit comes from the last range, so appends continue at the
            // width that was stored.
            _lastRange = _ranges[_ranges.count - 1]
            _maxValue = when (_lastRange.elementByteSize) {
                1 -> 256
                2 -> 65536
                3 -> 1024 * 1024 * 16
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.CommonException_4, _lastRange.elementByteSize)
            }
        }
    }

    override fun clone(): RunLengthMutableListInt {
        val list = indexes
        if (list is ICloneable<*>) {
            return RunLengthMutableListInt(list.clone() as? IMutableCanSetListInt
                ?: throw NotSupportedException("$list clone() not override."), mainMetadata)
        }

        throw NotSupportedException("$list not support ICloneable.")
    }

    override fun add(value: Int): Int {
        val newIndex = count
        // Negative values are rejected; bit 31 is never needed for data.
        require(value >= 0)
        val segmentIndex = newIndex / SegmentElementCount
        // Must happen before widening, because `resizeIntBytes` clones `_currentSegment` and needs
        // it non-null.
        if (segmentIndex != _currentSegmentIndex) {
            nextSegment()
        }

        if (value >= _maxValue) {
            resizeIntBytes(value)
        }

        // The segment may return a different object, so the reference is replaced.
        _currentSegment = _currentSegment!!.add(value)
        _count += 1
        return newIndex
    }

    private fun nextSegment() {
        // First append: an empty array segment at offset 0, after making sure the buffer has 256KB
        // of room.
        if (_count == 0) {
            val nextSegmentOffset = 0L
            resize(0)
            _currentSegment = RunLengthArraySegment(_buffer, nextSegmentOffset, _lastRange, 0)
            _currentSegmentIndex = 0
        } else {
            // Segment holding the last element; for example, a count of 65536 gives 0.
            var segmentIndex = (_count - 1) / SegmentElementCount
            // A null segment means the cache was cleared, so it is reloaded; otherwise its start
            // and data are flushed.
            if (_currentSegment == null) {
                _currentSegment = getSegment(segmentIndex)
            } else {
                forceCurrentSegment()
            }

            // When the last segment is exactly full, the next one begins where the current one
            // reports its end.
            if (_count % SegmentElementCount == 0) {
                val nextSegmentOffset = _currentSegment!!.getNextSegmentOffset()
                resize(nextSegmentOffset)
                segmentIndex += 1
                _currentSegment = RunLengthArraySegment(_buffer, nextSegmentOffset, _lastRange, 0)
                _currentSegmentIndex = segmentIndex
            }
        }
    }

    /**
     * Writes the current segment's start into `indexes`, with bit 31 set for array segments, and
     * then flushes the segment.
     */
    private fun forceCurrentSegment() {
        if (_currentSegment != null) {
            require(_currentSegment!!.offset <= Int.MAX_VALUE)
            var value = _currentSegment!!.offset.toInt()
            if (_currentSegment is RunLengthArraySegment) {
                value = _currentSegment!!.offset.setTrue(31).toInt()
            }

            // For a brand-new segment the index equals the list size, so the start is appended;
            // the last entry is overwritten; anything else throws.
            if (_currentSegmentIndex == this.indexes.count) {
                indexes.add(value)
            } else {
                if (_currentSegmentIndex != this.indexes.count - 1) {
                    throw Res.getRuntimeException(Res.RunLengthMutableListIntException_1, _currentSegmentIndex,
                        this.indexes.count, this.indexes.count - 1)
                }

                indexes[_currentSegmentIndex] = value
            }

            _currentSegment!!.force()
        }
    }

    /**
     * Keeps at least 256KB free after `nextSegmentOffset`; for example, offset 0 in an empty
     * buffer needs 262144, which `getNextCapacity` returns exactly.
     */
    private fun resize(nextSegmentOffset: Long) {
        val capacity = _buffer.capacity
        val oneSegmentMaxBytes = (1024 * 256).toLong()
        val minCapacity = nextSegmentOffset + oneSegmentMaxBytes
        if (capacity < minCapacity) {
            val newSize = getNextCapacity(minCapacity)
            _buffer = mainMetadata.resize(newSize)
            clearCache()
        }
    }

    override fun clearCache() {
        super.clearCache()
        _currentSegment = null
        _currentSegmentIndex = -1
    }

    /**
     * The last segment is served from `_currentSegment`, so reads see values not yet flushed;
     * earlier segments use the base class cache.
     */
    override fun getSegment(segmentIndex: Int): RunLengthSegment {
        val lastSegmentIndex = (count - 1) / SegmentElementCount
        if (segmentIndex == lastSegmentIndex) {
            if (_currentSegment == null) {
                val segmentStartPosition = indexes[segmentIndex]
                _currentSegment = buildSegment(segmentIndex, segmentStartPosition)
                _currentSegmentIndex = segmentIndex
            }

            return _currentSegment!!
        } else {
            return super.getSegment(segmentIndex)
        }
    }

    /**
     * Picks the byte width from the value; for example, 70000 falls in 65536 until 16777216 and
     * gets 3 bytes.
     */
    private fun resizeIntBytes(value: Int) {
        var elementSize: Int
        if (0 <= value && 256 > value) {
            elementSize = 1
        } else if (256 <= value && 65536 > value) {
            elementSize = 2
        } else if (65536 <= value && 16777216 > value) {
            elementSize = 3
        } else {
            if (16777216 > value) {
                throw Res.getRuntimeException(Res.CommonException_5)
            }

            if (Int.MAX_VALUE >= value) {
                elementSize = 4
            } else {
                throw Res.getRuntimeException(Res.CommonException_5)
            }
        }

        // Only a change of width updates the ranges for the segment being written, refreshes the
        // metadata markers and rewraps the current segment with the new adapter.
        if (elementSize != _lastRange.elementByteSize) {
            val segmentIndex = _count / SegmentElementCount
            _ranges.addOrUpdate(segmentIndex, elementSize)
            _lastRange = _ranges[_ranges.count - 1]
            mainMetadata.twoByteStart = getStartByByteSize(2)
            mainMetadata.threeByteStart = getStartByByteSize(3)
            mainMetadata.fourByteStart = getStartByByteSize(4)
            // The limit follows the widest width present in the ranges, not just the value being
            // added.
            _maxValue = if (mainMetadata.fourByteStart >= 0) {
                Int.MAX_VALUE
            } else if (mainMetadata.threeByteStart >= 0) {
                16777216
            } else if (mainMetadata.twoByteStart >= 0) {
                1024 * 64
            } else {
                256
            }

            _currentSegment = _currentSegment!!.clone(_lastRange)
        }
    }

    /**
     * Start of the first range with that width, or -1 when there is none.
     */
    private fun getStartByByteSize(byteSize: Int): Int = (0 until _ranges.count).map { _ranges[it] }
            .firstOrNull { it.elementByteSize == byteSize }?.start
            ?: -1

    /**
     * Order: flush the current segment's start and data, store the count, then flush the index
     * list and the metadata.
     */
    override fun force() {
        forceCurrentSegment()
        mainMetadata.count = _count
        (this.indexes as? IDataContainer)?.force()
        mainMetadata.force()
    }
}
