/*
 * Reads a stored bitmap as 64-bit words grouped into segments of 256. A per-segment index entry
 * gives the stored segment's position, its leading empty words and its valid words, and says
 * whether it is stored as a bitmap or an array segment. The most recent entry and segment are
 * cached, so sequential reads do not re-read the index.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal open class MinImmutableBitmap(
        protected val _indexMetadata: ListMetadata,
        protected val _dataMetadata: ListMetadata) : IImmutableBitmap, Closeable, ICloneable<MinImmutableBitmap> {
	protected val _indexes = MinBitmapListSegmentFacade(_indexMetadata)
	protected var _buffer: IByteBuffer = _dataMetadata.contentBuffer
	private val _initVersion = _dataMetadata.version
	private var _lastGetSegment: IMinBitmapSegment? = null
	private var _lastGetSegmentIndex = -1
	private var _lastGetSegmentEntryIndex = -1
	/**
	 * A single mutable entry is refilled on each cache miss, so an entry returned from
	 * getSegmentEntry is overwritten by the next lookup of a different segment.
	 */
	private val _lastGetSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

	override fun get(index: Int): Long {
		val segmentIndex = index / segmentLength
		val entry = getSegmentEntry(segmentIndex)
		val remainder = index % segmentLength

		// Words outside the stored range are zero and need no segment. For index 600, the segment
		// is 2 and the remainder is 88; with 80 leading empty words and 10 valid words, 88 falls
		// in [80, 90) and is read from the segment.
		if (remainder < entry.frontEmptyCount || remainder >= entry.frontEmptyCount + entry.validCount) return 0

		return getSegment(segmentIndex)[remainder]
	}

	protected open fun getSegment(segmentIndex: Int): IMinBitmapSegment {
		var segment = _lastGetSegment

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
			_indexes.fillSegmentEntry(segmentIndex, entry)
			_lastGetSegmentEntryIndex = segmentIndex
		}

		return entry
	}

	protected fun buildSegment(entry: MinBitmapSegmentEntry): IMinBitmapSegment {
		return if (entry.isBitmap) {
			MinBitmapSegment(_buffer, entry.position, entry.frontEmptyCount, entry.validCount)
		} else {
			MinArraySegment.create(_buffer, entry.position)
		}
	}

	override fun close() {
		_indexMetadata.close()
		_dataMetadata.close()
	}

	protected fun isDataChanged(): Boolean {
		return _initVersion != _dataMetadata.version
	}

	protected fun clearCache() {
		_lastGetSegment = null
		_lastGetSegmentIndex = -1
		_lastGetSegmentEntryIndex = -1
	}

    /**
     * When the data version has moved since construction, a new reader is built over the same
     * metadata; otherwise this instance is shared.
     */
    override fun clone(): MinImmutableBitmap
            = if (isDataChanged()) MinImmutableBitmap(_indexMetadata, _dataMetadata) else this

	companion object {
		const val segmentLength = 256
	}
}
