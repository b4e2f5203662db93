/*
 * Stores a segment's slots as consecutive longs in the shared buffer, starting at _offset with
 * slot frontEmptyCount. Slots before that, or past validCount, read as 0. Writes are expected in
 * ascending slot order, because each update resets validCount so that it ends at the written slot.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinBitmapSegment(
    private var _buffer: IByteBuffer,
    private var _offset: Long,
    private var _frontEmptyCount: Int,
    private var _validCount: Int) : IMinBitmapSegment {

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        require(index in 0..255)
        if (_validCount == 0) {
            _frontEmptyCount = index
        }
        _buffer.putLong(_offset + (index - _frontEmptyCount) * 8, value)
        // For example, a first update(5, v) sets frontEmptyCount 5 and validCount 1; then
        // update(8, w) writes at _offset+24 and makes validCount 4.
        _validCount = index - _frontEmptyCount + 1
        return this
    }

    override fun get(index: Int): Long {
        val realIndex = index - _frontEmptyCount
        return if (realIndex >= 0 && realIndex < _validCount) {
            _buffer.getLong(_offset + (index - _frontEmptyCount) * 8)
        } else 0
    }

    fun addFromArray(indexes: IntArray, items: LongArray, size: Int) {
        // This is the byte count the same items take as a one-byte index plus a long each, plus
        // one. Gaps are zero-filled and the tail padded until at least that many bytes are
        // written; indexes [3,4] write 16 bytes, then one more zero long.
        val arrayByteSize = size * (Byte.SIZE_BYTES + Long.SIZE_BYTES) + 1
        var usingByteSize = 0
        update(indexes[0], items[0])
        usingByteSize += Long.SIZE_BYTES
        var i = 1
        var frontIndex = indexes[0] + 1
        while (i < size) {
            var j = frontIndex
            val nextIndex = indexes[i]
            // zero-fill the gap up to the next index while the array form would still be larger
            while (j < nextIndex && usingByteSize < arrayByteSize) {
                this._buffer.putLong(this._offset + (j - this._frontEmptyCount) * 8, 0L)
                usingByteSize += Long.SIZE_BYTES
                j++
            }
            update(indexes[i], items[i])
            usingByteSize = this._validCount * Long.SIZE_BYTES
            frontIndex = indexes[i] + 1
            i++
        }
        var start = this._offset + this._validCount * Long.SIZE_BYTES
        while (usingByteSize < arrayByteSize) {
            this._buffer.putLong(start, 0L)
            start += Long.SIZE_BYTES
            usingByteSize += Long.SIZE_BYTES
        }
    }

    override fun force() {
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        entry.position = this._offset
        entry.isBitmap = true
        entry.frontEmptyCount = this._frontEmptyCount
        entry.validCount = this._validCount
    }

    override val nextSegmentOffset: Long
        get() = this._offset + this._validCount * Long.SIZE_BYTES
}
