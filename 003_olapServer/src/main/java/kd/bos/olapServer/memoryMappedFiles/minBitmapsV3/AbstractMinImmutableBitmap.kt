/*
 * Reads one member's bitmap as 64-bit words grouped into fixed-length segments. get maps a word
 * index to a segment and an offset, asks the index facade for that segment's entry, and returns
 * zero outside the entry's valid range without building a reader. The entry and the segment reader
 * are each cached for the last segment index, and the entry object is reused and mutated, so
 * subclasses call clearCache when the underlying data changes. Entry positions resolve into either
 * the member's last data buffer or the main data buffer.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

open class AbstractMinImmutableBitmap<out TFacade : MinImmutableListSegmentFacade>(protected val memberId: Int, protected val data: MinBitmapData, protected val indexes: TFacade) : IImmutableBitmap, Closeable {

    protected var _lastDataBuffer: IByteBuffer
    private var _lastGetSegment: IMinBitmapSegment? = null
    private var _lastGetSegmentIndex: Int = 0
    private var _lastGetSegmentEntryIndex: Int = 0
    /**
     * This one instance is refilled by fillSegmentEntry whenever the segment changes, and
     * buildSegment also rewrites its position.
     */
    private val _lastGetSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    init {
        this._lastDataBuffer = data.getLastDataBuffer(memberId)

        require(memberId >= 0)
        // Set to -1 rather than 0, since 0 is a valid segment index and the first lookup of
        // segment 0 would otherwise read an unfilled entry.
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }

    override fun get(index: Int): Long {
        // Example: index = 2 * segmentLength + 5 gives segment 2 and remainder 5.
        val segmentIndex = index / MinBitmapData.segmentLength
        val entry = getSegmentEntry(segmentIndex)
        val remainder = index % MinBitmapData.segmentLength
        // Words before frontEmptyCount or past the valid ones read as zero without touching the
        // segment.
        if (remainder < entry.frontEmptyCount || remainder >= entry.frontEmptyCount + entry.validCount)
            return 0
        return getSegment(segmentIndex)[remainder]
    }

    protected open fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        var segment = _lastGetSegment
        // The null check covers the initial state, before any segment has been built.
        if (_lastGetSegmentIndex != segmentIndex || segment == null) {
            segment = buildSegment(getSegmentEntry(segmentIndex))
            _lastGetSegmentIndex = segmentIndex
            _lastGetSegment = segment
        }
        return segment
    }

    protected open fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        val entry = _lastGetSegmentEntry
        if (_lastGetSegmentEntryIndex != segmentIndex) {
            indexes.fillSegmentEntry(segmentIndex, entry)
            _lastGetSegmentEntryIndex = segmentIndex
        }
        return entry
    }

    protected fun buildSegment(entry: MinBitmapSegmentEntry): IMinBitmapSegment {
        val buffer: IByteBuffer
        var position: Long
        // marker positions pointing into the last data buffer
        if (entry.position == MinBitmapData.firstSegmentPosition) {
            buffer = _lastDataBuffer
            position = 0x0L
        } else if (entry.position == MinBitmapData.secondSegmentPosition) {
            buffer = _lastDataBuffer
            position = MinBitmapData.segmentBytesCount
        } else {
            buffer = data.mainDataBuffer
            position = entry.position
        }

        // The position is rewritten to an offset inside the chosen buffer, so the segment reads it
        // there.
        entry.position = position
        return if (entry.isBitmap) {
            MinBitmapSegment(buffer, position, entry.frontEmptyCount, entry.validCount)
        } else
            MinArraySegment.create(buffer, position)
    }

    protected fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }

    /**
     * Closes all three held resources, so this object owns them.
     */
    override fun close() {
        this._lastDataBuffer.close()
        data.close()
        indexes.close()
    }
}
