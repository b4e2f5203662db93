/*
 * Appends values into a memory-mapped bitmap split into segments, which must be written in
 * ascending segment-index order. The segment being written is held in _currentSegment, and the
 * read overrides return it instead of the stored copy so that unflushed writes are visible. Moving
 * to another segment flushes the current one into _indexes, may convert the previous last segment
 * to a more compact form, and starts a new array segment after it. force writes all of this out
 * only after a change.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

internal class MinBitmap(indexMetadata: ListMetadata, dataMetadata: ListMetadata)
    : MinImmutableBitmap(indexMetadata, dataMetadata), IMinMutableBitmap, IDataContainer {

    private var _dirty = false
    private var _currentSegmentIndex = -1
    private var _currentSegment: IMinBitmapSegment? = null
    /**
     * Scratch entry shared by reads, flushes and conversion; getSegmentEntry returns this same
     * object for the live segment, so its contents change with later calls.
     */
    private val _tempSegmentEntry = MinBitmapSegmentEntry()

    override fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        val currentSegment = _currentSegment
        return if (segmentIndex == _currentSegmentIndex && currentSegment != null) {
            currentSegment.fillSegmentEntry(_tempSegmentEntry)
            _tempSegmentEntry
        } else super.getSegmentEntry(segmentIndex)
    }

    override fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        val currentSegment = _currentSegment
        return if (segmentIndex == _currentSegmentIndex && currentSegment != null) {
            currentSegment
        } else super.getSegment(segmentIndex)
    }

    override fun update(index: Int, value: Long) {
        // Zero is rejected because segments report 0 for slots they do not hold.
        require(value != 0L)
        val segmentIndex = index / segmentLength
        var currentSegment = _currentSegment
        // Switching segments flushes the current one before looking up the target segment.
        if (segmentIndex != _currentSegmentIndex || currentSegment == null) {
            forceCurrentSegment()
            currentSegment = getOrCreateSegment(segmentIndex)
            _currentSegment = currentSegment
            _currentSegmentIndex = segmentIndex
        }
        // update returns the segment to keep using, which need not be the same object, so it is
        // stored back.
        _currentSegment = currentSegment.update(index % segmentLength, value)
        _dirty = true
    }

    private fun forceCurrentSegment() {
        val segment = _currentSegment
        if (segment != null) {
            segment.fillSegmentEntry(_tempSegmentEntry)
            _indexes.update(_currentSegmentIndex, _tempSegmentEntry)
            segment.force()
        }
    }

    /**
     * Only the last segment or a later one can be obtained; a lower index throws
     * NotSupportedException.
     */
    private fun getOrCreateSegment(segmentIndex: Int): IMinBitmapSegment {
        val (lastSegmentIndex, lastSegment) = getLastSegment()
        return if (lastSegmentIndex == segmentIndex) lastSegment!!
        else if (lastSegmentIndex < segmentIndex) {
            var newSegment = lastSegment
            if (newSegment != null) { //尝试转变类型
                if (newSegment is MinBitmapSegment) {
                    val invArraySegment = MinInvArraySegment.trySwitchInvArraySegment(_buffer, _tempSegmentEntry)
                    if (invArraySegment != null) {
                        newSegment = invArraySegment
                        _indexes.update(lastSegmentIndex, _tempSegmentEntry)
                    } else {
                        val roaringArraySegment = RoaringArraySegment.trySwitchRoaringArrayFromMinBitmap(_buffer, _tempSegmentEntry)
                        if (roaringArraySegment != null) {
                            newSegment = roaringArraySegment
                            _indexes.update(lastSegmentIndex, _tempSegmentEntry)
                        }
                    }
                } else if (newSegment is MinArraySegment) {
                    val roaringArraySegment = RoaringArraySegment.trySwitchRoaringArrayFromMinArray(_buffer, _tempSegmentEntry)
                    if (roaringArraySegment != null) {
                        newSegment = roaringArraySegment
                    }
                }
            }
            // The new segment starts where the previous one's data ends, or at offset 0 when the
            // bitmap has no segment yet.
            val segmentOffset = newSegment?.nextSegmentOffset ?: 0L
            this.resize(segmentOffset)
            this.clearCache()
            MinArraySegment(_buffer, segmentOffset, 0)
        } else throw NotSupportedException()
    }

    /**
     * Keeps 2048 bytes free past nextSegmentOffset by doubling the buffer, never below 65536 and
     * capped at Int.MAX_VALUE; capacity 10000 with offset 9000 needs 11048, doubles to 20000 and
     * is raised to 65536.
     */
    private fun resize(nextSegmentOffset: Long) {
        val capacity = _buffer.capacity
        val minCapacity = nextSegmentOffset + 2048
        if (capacity < minCapacity) {
            var newSize = capacity * 2
            if (newSize < 65536) newSize = 65536L
            else if (newSize >= Int.MAX_VALUE) newSize = Int.MAX_VALUE.toLong()
            if (newSize < minCapacity) throw RuntimeException("超过最大的文件大小.")
            _buffer = _dataMetadata.resize(newSize)
        }
    }

    /**
     * Returns (-1, null) for an empty bitmap, so any requested index counts as higher and gets a
     * first segment at offset 0.
     */
    private fun getLastSegment(): Pair<Int, IMinBitmapSegment?> {
        val segment = _currentSegment
        if (segment != null) {
            return _currentSegmentIndex to segment
        } else {
            val (lastSegmentIndex, lastSegmentEntry) = _indexes.getLastSegmentEntry()
            return if (lastSegmentIndex < 0) -1 to null else lastSegmentIndex to buildSegment(lastSegmentEntry)
        }
    }

    override fun force() {
        if (_dirty) {
            _dataMetadata.version = _dataMetadata.version + 1
            forceCurrentSegment()
            _dataMetadata.force()
            _indexes.force()
            _dirty = false
        }
    }
}
