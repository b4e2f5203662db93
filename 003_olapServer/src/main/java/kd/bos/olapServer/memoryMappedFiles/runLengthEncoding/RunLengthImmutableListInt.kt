/*
 * Holds a read-only list of non-negative ints that are stored in run-length segments of up to
 * 65536 elements each inside a byte buffer from `RunLengthMetadata`. A separate index list holds
 * each segment's start position in that buffer. `get` splits the element index into a segment
 * number and an offset, then builds that segment or reuses the last one built, and reads from it.
 * The per-segment byte width comes from a range collection built from the metadata's two-, three-
 * and four-byte start markers. `clone` copies the index list but reuses the same metadata object.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import java.io.Closeable
import java.io.IOException

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class RunLengthImmutableListInt : IImmutableListInt, Closeable, ICloneable<RunLengthImmutableListInt> {

    companion object {
        /**
         * Elements per segment; for example, index 70000 maps to segment 1, offset 4464.
         */
        const val SegmentElementCount = 65536
    }

    /**
     * One entry per segment: its start offset in `_buffer`, with bit 31 flagging an array segment.
     */
    private val indexes: IImmutableListInt
    protected val mainMetadata: RunLengthMetadata
    protected var _count: Int
    protected var _buffer: IByteBuffer
    /**
     * Maps a segment index to the adapter that sets how many bytes each value takes in that
     * segment.
     */
    protected val _ranges: DynamicIntAdapterCollection
    /**
     * Single-entry cache of the last segment built by `getSegment`; an index of -1 means the cache
     * is empty.
     */
    private var _lastGetSegment: RunLengthSegment? = null
    private var _lastGetSegmentIndex: Int

    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata) :
            this(MutableListInt(indexesMetadata), mainMetadata)

    constructor(indexes: IImmutableListInt, mainMetadata: RunLengthMetadata) {
        this.indexes = indexes
        this.mainMetadata = mainMetadata

        _count = mainMetadata.count
        _buffer = mainMetadata.contentBuffer
        _ranges = DynamicIntAdapterCollection()
        _ranges.build(mainMetadata.twoByteStart, mainMetadata.threeByteStart, mainMetadata.fourByteStart)
        _lastGetSegmentIndex = -1
    }

    override val count: Int
        get() = _count

    override fun get(index: Int): Int {
        // An index outside 0 until count fails with IllegalArgumentException.
        require(index in 0 until count)
        val segment = getSegment(index / SegmentElementCount)
        return segment[index % SegmentElementCount]
    }

    /**
     * Reuses the cached segment when the same segment is asked for again, and otherwise reads its
     * start from `indexes`, builds it and replaces the cache.
     */
    protected open fun getSegment(segmentIndex: Int): RunLengthSegment {
        var segment = _lastGetSegment
        if (_lastGetSegmentIndex == segmentIndex && segment != null) {
            return segment
        }

        val segmentStartPosition = indexes[segmentIndex]
        segment = buildSegment(segmentIndex, segmentStartPosition)
        _lastGetSegment = segment
        _lastGetSegmentIndex = segmentIndex
        return segment
    }

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Int): RunLengthSegment {
        // Only the final segment can be partial: with count 70000, segment 1 gets 70000 % 65536 =
        // 4464 elements and segment 0 gets 65536.
        val segmentCount = if (count / SegmentElementCount == segmentIndex) count % SegmentElementCount else SegmentElementCount
        val adapter = _ranges.getRange(segmentIndex)
        // bit 31 of the stored start position marks an array segment
        if (segmentStartPosition.getBit(31)) {
            // Clears the flag bit so that only the byte offset is passed on.
            return RunLengthArraySegment(_buffer, segmentStartPosition.setFalse(31).toLong(), adapter, segmentCount)
        }
        return RunLengthSimpleSegment(_buffer, segmentStartPosition.toLong(), adapter, segmentCount)
    }

    /**
     * Needed whenever `_buffer` is replaced, so that no cached segment keeps reading from the old
     * buffer.
     */
    protected open fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
    }

    @Throws(IOException::class)
    override fun close() {
        (indexes as? Closeable)?.close()
        mainMetadata.close()
    }

    /**
     * Throws NotSupportedException when the index list can't be cloned or its clone isn't an
     * `IImmutableListInt`; the clone shares this instance's `mainMetadata`.
     */
    override fun clone(): RunLengthImmutableListInt =
        RunLengthImmutableListInt((indexes as? ICloneable<*> ?: throw NotSupportedException("$indexes not support ICloneable.")).clone() as? IImmutableListInt ?: throw NotSupportedException("$indexes clone() not override."),
            this.mainMetadata)
}
