/*
 * Appends values to a member's bitmap one segment at a time, moving only forward in segment index,
 * and keeps the segment being written in one of two slots of _lastDataBuffer. When writing moves
 * on, the finished segment's entry is stored in indexes and the segment may switch to another
 * segment type. The previous pending copy is then completed, a copy of the finished segment into
 * data is started, and the new segment opens in the other slot. Reads of the in-progress segment
 * come from memory, and force flushes everything once something has changed.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinInvArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.RoaringArraySegment

class MinMutableBitmap(memberId: Int, data: MinBitmapData, indexes: MinMutableListSegmentFacade) :
    AbstractMinImmutableBitmap<MinMutableListSegmentFacade>(memberId, data, indexes),
    IMinMutableBitmap,
    IDataContainer {

    private var _dirty: Boolean = false
    private val _tempSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)

    /**
     * Index and segment currently being written; they stay -1 and null until the first update or
     * reload.
     */
    private var _updatingSegmentIndex = -1
    private var _updatingSegment: IMinBitmapSegment? = null
    private var _updatingSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)

    /**
     * Entry of the segment whose copy into data has started but is not yet recorded in indexes;
     * _copyingSegmentIndex is -1 when no copy is pending.
     */
    private var _copyingSegmentEntry: MinBitmapSegmentEntry? = null
    private var _copyingIsFirstSegment: Boolean = false
    private var _copyingSegmentIndex = -1

    init {
        require(memberId >= 0)
    }

    /**
     * For the in-progress segment this returns the shared _tempSegmentEntry, so the next such call
     * overwrites the result.
     */
    override fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        val updatingSegment = _updatingSegment
        return if (segmentIndex == _updatingSegmentIndex && updatingSegment != null) {
            updatingSegment.fillSegmentEntry(_tempSegmentEntry)
            _tempSegmentEntry
        } else {
            super.getSegmentEntry(segmentIndex)
        }
    }

    override fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        val updatingSegment = _updatingSegment
        return if (segmentIndex == _updatingSegmentIndex && updatingSegment != null) {
            updatingSegment
        } else {
            super.getSegment(segmentIndex)
        }
    }

    override fun update(index: Int, value: Long) {
        require(value != 0L)
        val segmentIndex = index / MinBitmapData.segmentLength
        var updatingSegment = _updatingSegment
        // Changing segment first stores the current segment's entry; getOrCreateSegment then
        // rejects any earlier segment index.
        if (segmentIndex != _updatingSegmentIndex || updatingSegment == null) {
            forceCurrentSegment()
            updatingSegment = getOrCreateSegment(segmentIndex)
            _updatingSegment = updatingSegment
            _updatingSegmentIndex = segmentIndex
        }

        val innerIndex = index % MinBitmapData.segmentLength
        // update may return a different segment object, which replaces the current one.
        _updatingSegment = updatingSegment.update(innerIndex, value)
        _dirty = true
    }

    private fun forceCurrentSegment() {
        val updatingSegment = _updatingSegment
        if (updatingSegment != null) {
            updatingSegment.fillSegmentEntry(_updatingSegmentEntry)
            val segmentEntry = _updatingSegmentEntry.clone()
            // Slot offsets 0 and segmentBytesCount map to firstSegmentPosition and
            // secondSegmentPosition, so the index points readers at the working slot until the
            // copy is recorded; any other offset throws.
            segmentEntry.position =
                if (segmentEntry.position == 0L) MinBitmapData.firstSegmentPosition else if (segmentEntry.position == MinBitmapData.segmentBytesCount) MinBitmapData.secondSegmentPosition else throw RuntimeException(
                    "error position(${segmentEntry.position})"
                )
            indexes.update(_updatingSegmentIndex, segmentEntry)
            updatingSegment.force()
        } else {
            // With nothing loaded yet, resumes from the last segment recorded in indexes.
            reloadUpdatingSegment()
        }
    }

    private fun getOrCreateSegment(segmentIndex: Int): IMinBitmapSegment {
        // Returns the reloaded segment for the same index, opens a new segment for a later index,
        // and throws for an earlier one.
        val newSegment = if (segmentIndex == _updatingSegmentIndex) {
            _updatingSegment!!
        } else if (segmentIndex > _updatingSegmentIndex) {
            var lastSegment = _updatingSegment
            if (lastSegment is MinBitmapSegment) {
                //前面的段已结束，尝试将MinBitmapSegment转换为MinInvArraySegment或者RoaringArraySegment，同时修改_updatingSegmentEntry
                val invArraySegment = MinInvArraySegment.trySwitchInvArraySegment(_lastDataBuffer, _updatingSegmentEntry)
                if (invArraySegment != null) {
                    _updatingSegment = invArraySegment
                    indexes.update(_updatingSegmentIndex, _updatingSegmentEntry)
                } else {
                    val roaringArraySegment =
                        RoaringArraySegment.trySwitchRoaringArrayFromMinBitmap(_lastDataBuffer, _updatingSegmentEntry)
                    if (roaringArraySegment != null) {
                        _updatingSegment = roaringArraySegment
                        indexes.update(_updatingSegmentIndex, _updatingSegmentEntry)
                    }
                }
            } else if (lastSegment is MinArraySegment) {//数据够大时换为roaring array segment
                val roaringArraySegment = RoaringArraySegment.trySwitchRoaringArrayFromMinArray(_lastDataBuffer, _updatingSegmentEntry)
                if (roaringArraySegment != null) {
                    _updatingSegment = roaringArraySegment
                }
            }
            // Completing the pending copy frees its slot, which is the slot the new segment takes,
            // because the just-finished segment whose copy starts next sits in the other slot.
            waitCopySegment()
            startCopySegment()

            val secondSegmentPositionAtLastData = MinBitmapData.segmentBytesCount
            // Slots alternate: a finished segment at offset 0 puts the new one at
            // segmentBytesCount and vice versa; with no previous segment the new one starts at 0.
            val nextSegmentOffset = when {
                _updatingSegment == null -> 0L
                _updatingSegmentEntry.position == 0L -> secondSegmentPositionAtLastData
                _updatingSegmentEntry.position == secondSegmentPositionAtLastData -> 0L
                else -> throw NotSupportedException()
            }

            MinArraySegment(_lastDataBuffer, nextSegmentOffset, 0)
        } else {
            throw NotSupportedException()
        }
        return newSegment
    }

    /**
     * Moves the copied segment's index entry to its final position before its working slot in data
     * is cleared.
     */
    private fun waitCopySegment() {
        val copyingSegmentEntry = _copyingSegmentEntry
        if (_copyingSegmentIndex >= 0 && copyingSegmentEntry != null) {
            indexes.update(_copyingSegmentIndex, copyingSegmentEntry)
            data.clearSegment(memberId, _copyingIsFirstSegment)
            _copyingSegmentIndex = -1
        }
    }

    /**
     * Copies the bytes from the entry's position up to the segment's nextSegmentOffset;
     * data.startCopySegment returns the destination, which is kept in the cloned entry until
     * waitCopySegment records it.
     */
    private fun startCopySegment() {
        _updatingSegment?.also { segment ->
            val copyingSegmentEntrySize =
                segment.nextSegmentOffset - (_updatingSegmentEntry.position)
            val copyingSegmentEntry = _updatingSegmentEntry.clone()
            _copyingSegmentIndex = _updatingSegmentIndex
            _copyingSegmentEntry = copyingSegmentEntry
            _copyingIsFirstSegment = copyingSegmentEntry.position == 0L
            copyingSegmentEntry.position = data.startCopySegment(
                memberId, _copyingIsFirstSegment,
                copyingSegmentEntrySize
            )
            clearCache()
        }
    }

    private fun reloadUpdatingSegment() {
        if (_updatingSegment == null) {
            val lastSegmentEntryPair = indexes.lastSegmentEntry
            val lastSegmentIndex = lastSegmentEntryPair.first
            val segmentEntry = lastSegmentEntryPair.second
            if (lastSegmentIndex >= 0) {
                _updatingSegmentIndex = lastSegmentIndex
                _updatingSegmentEntry = segmentEntry
                _updatingSegment = buildSegment(segmentEntry)
            }
        }
    }

    /**
     * Acts only after updates: stores the current segment's entry and completes any pending copy
     * before flushing data and indexes. The current segment is not copied, so its entry keeps its
     * working-slot position.
     */
    override fun force() {
        if (_dirty) {
            forceCurrentSegment()
            waitCopySegment()
            data.force()
            indexes.force()
            _dirty = false
        }
    }
}
