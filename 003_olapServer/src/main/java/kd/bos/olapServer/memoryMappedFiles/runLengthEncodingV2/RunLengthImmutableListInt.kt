/*
 * Gives indexed read access to a list of ints stored as segments of 65536 elements in a content
 * buffer. An index list holds each segment's start position, with bit 63 marking segments built as
 * RunLengthArraySegment. _ranges picks each segment's element width by segment number. A position
 * splits into a segment number (the high bits) and an offset inside that segment (the low 16
 * bits). The last segment built is cached, so runs of reads within one segment reuse it.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IImmutableListLong
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapterCollection
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthArraySegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSimpleSegment

/**
 * 虽然可以通过索引以O(1)的速度读取数据，但顺序读取仍然是最快的。
 */
internal open class RunLengthImmutableListInt(
    private val indexes: IImmutableListLong,
    protected val mainMetadata: RunLengthMetadata)
    : IImmutableListInt, Closeable, ICloneable<RunLengthImmutableListInt> {

    protected var _buffer: IByteBuffer = mainMetadata.contentBuffer
    protected var _count = mainMetadata.count
    override val count: Int
        get() = _count
    /**
     * Built from the metadata's two-, three- and four-byte start values; getRange maps a segment
     * number to its adapter.
     */
    protected val _ranges = DynamicIntAdapterCollection().apply {
        this.build(mainMetadata.twoByteStart, mainMetadata.threeByteStart, mainMetadata.fourByteStart)
    }
    /**
     * Single-entry cache of the last segment built and its number; -1 means the cache is empty.
     */
    private var lastGetSegment: RunLengthSegment? = null
    private var lastGetSegmentIndex = -1

    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata) : this(MutableCanSetListLong(indexesMetadata), mainMetadata)

    companion object {
        const val SegmentElementCount = 65536
        const val SegmentIndexMark = 16
        // Index 70000 splits as 70000 shr 16 = segment 1 and 70000 and 65535 = position 4464
        // inside it.
        const val IndexMark = SegmentElementCount - 1
    }

    override operator fun get(index: Int): Int {
        require(index >= 0 && index < _count)
        return getSegment(index shr SegmentIndexMark).get(index and IndexMark)
    }

    override fun batchGet(start: Int, end: Int, result: IntArray) {
        require(start >= 0 && end >= start && end < _count)
        // result must hold end - start + 1 values, filled from position 0.
        require(result.size > end - start)
        val startSegmentIndex = start shr SegmentIndexMark
        val endSegmentIndex = end shr SegmentIndexMark
        if (startSegmentIndex == endSegmentIndex) {
            val segment = getSegment(startSegmentIndex)
            segment.batchGet(start and IndexMark, end and IndexMark, result)
        } else {
            // Example: start 65530 and end 131080 span segments 0 to 2. Segment 0 gives 6 values,
            // segment 1 gives all 65536, and segment 2 gives positions 0 to 9, for a total of
            // 65552.
            val size = endSegmentIndex - startSegmentIndex + 1
            var len = 0
            var segment = getSegment(startSegmentIndex)
            val segmentStart = start and IndexMark
            segment.batchGet(segmentStart, IndexMark, result, len)
            len += SegmentElementCount - segmentStart
            for (i in 1 until size - 1) {
                segment = getSegment(startSegmentIndex + i)
                segment.batchGet(0, IndexMark, result, len)
                len += SegmentElementCount
            }
            segment = getSegment(startSegmentIndex + size - 1)
            val segmentEnd = end and IndexMark
            segment.batchGet(0, segmentEnd, result, len)
            len += segmentEnd + 1
        }
    }

    protected open fun getSegment(segmentIndex: Int): RunLengthSegment {
        if (lastGetSegmentIndex == segmentIndex && lastGetSegment != null) {
            return lastGetSegment!!
        }

        val segmentStartPosition = indexes[segmentIndex]
        val segment = buildSegment(segmentIndex, segmentStartPosition)
        lastGetSegment = segment
        lastGetSegmentIndex = segmentIndex

        return segment
    }

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Long): RunLengthSegment {
        // Only the segment that holds position count is partly filled: count 70000 makes segment 1
        // hold 4464 values, and every earlier segment holds 65536.
        val segmentCount = if (_count shr SegmentIndexMark == segmentIndex) _count and IndexMark else SegmentElementCount
        val adapter = _ranges.getRange(segmentIndex)
        // Bit 63 of the stored position picks the layout and is cleared to get the real offset.
        return if (segmentStartPosition.getBit(63)) {
            RunLengthArraySegment(_buffer, segmentStartPosition.setFalse(63), adapter, segmentCount)
        } else {
            RunLengthSimpleSegment(_buffer, segmentStartPosition, adapter, segmentCount)
        }
    }

    /**
     * Empties the cache so the next getSegment rebuilds the segment from indexes.
     */
    protected open fun clearCache() {
        lastGetSegment = null
        lastGetSegmentIndex = -1
    }

    override fun close() {
        if (indexes is Closeable) (indexes as Closeable).close()
        mainMetadata.close()
    }

    /**
     * Needs indexes to be ICloneable, with a clone that is an IImmutableListLong; otherwise it
     * throws NotSupportedException. The copy shares mainMetadata and starts with an empty cache.
     */
    override fun clone(): RunLengthImmutableListInt {
        val cloneable = this.indexes as? ICloneable<*>
                ?: throw NotSupportedException("" + this.indexes + " not support ICloneable.")
        val clonedIndexes = cloneable.clone() as? IImmutableListLong
                ?: throw NotSupportedException("" + this.indexes + " clone() not override.")
        return RunLengthImmutableListInt(
                clonedIndexes,
                mainMetadata)
    }
}
