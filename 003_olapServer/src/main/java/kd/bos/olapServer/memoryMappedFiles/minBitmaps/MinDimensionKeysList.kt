/*
 * Stores a growing list of dimension-key rows as one bitmap per dimension member, where bit n of a
 * member's bitmap is set when row n uses that member. Rows are packed 64 to a long. The long still
 * being filled is kept in _lastValues, one slot per member, and is written to the member bitmaps
 * when it fills up; force does the same for a partial long. Member bitmaps are created lazily
 * through _getBitmap. Reads take rows of the current long from _lastValues and older rows from the
 * bitmaps, so callers never see the split.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable
import java.util.BitSet

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

internal open class MinDimensionKeysList(
        private val _cube: Cube,
        private var _count: Int,
        private val _getBitmap: (Dimension, Member) -> IMinMutableBitmap) : IMutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, IDataContainer {
    private val _dimStartIndex: IntArray
	private val _lastValues: LongArray
	/**
	 * When the starting count is not a multiple of 64, the last long already holds stored bits, so
	 * getBitmap merges them into _lastValues the first time each member's bitmap is fetched. For
	 * example, a count of 130 starts at bit 2 of long 2.
	 */
	private var _needReadLastValue = _count.rem(Long.SIZE_BITS) != 0
	private var _remCount = _count.rem(Long.SIZE_BITS)
	private val _memberBitmaps: Array<IMinMutableBitmap?>
	/**
	 * Used only in large mode. Each add appends one member index per dimension, and at most 64
	 * adds happen before a flush, so dims * 64 entries is enough.
	 */
	private val _dirtyMembers: IntArray
	private var _dirtyStart: Int = 0
	private var _dirtySize: Int = 0
	/**
	 * Members whose bitmaps received updates since the last force; force uses it to flush only
	 * those bitmaps.
	 */
	private val _forceMembersSet: BitSet
	private val _smallMembersUpdateMode: Boolean

	init {
		_dimStartIndex = IntArray(_cube.dimensions.count)
		var membersCount = 0
		for (i in _dimStartIndex.indices) {
			val dim = _cube.dimensions[i]
			_dimStartIndex[i] = membersCount
			membersCount += dim.members.count
		}

		_lastValues = LongArray(membersCount)
		_memberBitmaps = arrayOfNulls(membersCount)
		// With few members all of them are scanned; otherwise only the members touched since the last flush are tracked
		_smallMembersUpdateMode = membersCount < _dimStartIndex.size * 4 * Long.SIZE_BITS

		if (_smallMembersUpdateMode) {
			_dirtyMembers = IntArray(0)
			_forceMembersSet = BitSet()
		} else {
			_dirtyMembers = IntArray(_dimStartIndex.size * Long.SIZE_BITS)
			_forceMembersSet = BitSet(membersCount)
		}
	}

	override val count: Int get() = _count

	/**
	 * Sets bit _remCount in each chosen member's slot and returns the new row's index, which is
	 * the count before the add.
	 */
	override fun add(value: IDimensionKeys): Int {
		val lastValues = _lastValues
		for (i in 0 until value.count) {
			val memberIndex = _dimStartIndex[i] + value[i]
			lastValues[memberIndex] = lastValues[memberIndex] or (1.toLong() shl _remCount)

			if (!_smallMembersUpdateMode) {
				_dirtyMembers[_dirtySize++] = memberIndex
			}
		}

		_remCount++

		if (_remCount == Long.SIZE_BITS)
			putAndResetLastValues()

		return _count++
	}

	private fun getBitmap(index: Int): IMinMutableBitmap {
		var bitmap: IMinMutableBitmap? = _memberBitmaps[index]

		if (bitmap == null) {
			var dim: Dimension? = null
			var member: Member? = null

			// A global member index is mapped back by finding the last dimension whose start is
			// not above it. With starts [0, 3], index 4 is member 1 of dimension 1; a negative
			// index matches no dimension and throws.
			for (i in _dimStartIndex.size - 1 downTo 0) {
				if (index >= _dimStartIndex[i]) {
					dim = _cube.dimensions[i]
					member = dim.members[index - _dimStartIndex[i]]
					break
				}
			}

			if (dim == null || member == null) throw Res.getRuntimeException(Res.minDimensionKeysListException_1, index)

			bitmap = _getBitmap(dim, member)
			_memberBitmaps[index] = bitmap

			val longIndex = _count / Long.SIZE_BITS

			// Merge the already persisted bits of the partially filled last long
			if (_needReadLastValue) _lastValues[index] = _lastValues[index] or bitmap[longIndex]
		}

		return bitmap
	}

	private fun putAndResetLastValues() {
		val longIndex = _count / Long.SIZE_BITS
		val lastValues = _lastValues
		val memberBitmaps = _memberBitmaps

		if (_smallMembersUpdateMode) {
			for (i in lastValues.indices) {
				if (lastValues[i] != 0.toLong()) {
					val bitmap = memberBitmaps[i] ?: getBitmap(i)
					bitmap.update(longIndex, lastValues[i])
					lastValues[i] = 0
				}
			}
		} else {
			val dimSize = _dimStartIndex.size

			for (dimIndex in 0 until dimSize) {
				// Entries are appended in dimension order, and _dirtyStart stays a multiple of
				// dimSize, so stepping by dimSize visits one dimension at a time. A member
				// repeated across adds is written once, because its slot is zeroed after its
				// update.
				for (j in _dirtyStart + dimIndex until _dirtySize step dimSize) {
					val i = _dirtyMembers[j]

					if (lastValues[i] != 0.toLong()) {
						val bitmap = memberBitmaps[i] ?: getBitmap(i)
						bitmap.update(longIndex, lastValues[i])
						_forceMembersSet.set(i)
						lastValues[i] = 0
					}
				}
			}

			// Members flushed earlier by updateLastValues sit below _dirtyStart and may not have
			// been revisited above, so their slots are zeroed here to keep their bits out of the
			// next long.
			for (i in 0 until _dirtyStart) lastValues[_dirtyMembers[i]] = 0
			// Bits merged from storage for members not added in this long are cleared as well.
			if (_needReadLastValue) lastValues.fill(0)
			_dirtyStart = 0
			_dirtySize = 0
		}

		_needReadLastValue = false
		_remCount = 0
	}

	/**
	 * Writes the partial long to the bitmaps without resetting it, so later adds keep adding bits
	 * to the same long. Moving _dirtyStart makes the next flush revisit only entries added after
	 * this call.
	 */
	private fun updateLastValues() {
		if (_remCount > 0) {
			if (_remCount >= Long.SIZE_BITS) throw Res.getRuntimeException(Res.minDimensionKeysListException_2, _remCount)

			val longIndex = _count / Long.SIZE_BITS
			val lastValues = _lastValues

			if (_smallMembersUpdateMode) {
				for (i in lastValues.indices) {
					if (lastValues[i] != 0.toLong()) {
						val bitmap = _memberBitmaps[i] ?: getBitmap(i)
						bitmap.update(longIndex, lastValues[i])
					}
				}
			} else {
				val dimSize = _dimStartIndex.size
				var lastUpdateMemberIndex = -1

				for (dimIndex in 0 until dimSize) {
					for (j in _dirtyStart + dimIndex until _dirtySize step dimSize) {
						val i = _dirtyMembers[j]

						// Skips a member already written by the entry just before it in the same
						// dimension.
						if (i != lastUpdateMemberIndex) {
							if (lastValues[i] != 0.toLong()) {
								val bitmap = _memberBitmaps[i] ?: getBitmap(i)
								bitmap.update(longIndex, lastValues[i])
								_forceMembersSet.set(i)
								lastUpdateMemberIndex = i
							}
						}
					}
				}

				_dirtyStart = _dirtySize
			}
		}
	}

	override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {
		val longIndex = index / Long.SIZE_BITS
		val bitIndex = index % Long.SIZE_BITS

		// Rows in the long still being filled exist only in _lastValues; a row past _remCount in
		// that long has not been added yet.
		if (longIndex == _count / Long.SIZE_BITS) {
			if (bitIndex < _remCount) {
				return isValueAtLastValues(bitIndex, value)
			} else {
				throw Res.getIndexOutOfBoundsException(Res.minDimensionKeysListException_3, index, count)
			}
		} else {
			for (i in 0 until value.count) {
				val longValue = getBitmap(_dimStartIndex[i] + value[i])[longIndex]

				if (longValue == 0.toLong() || !longValue.getBit(bitIndex))
					return false
			}

			return true
		}
	}

	private fun isValueAtLastValues(bitIndex: Int, value: IDimensionKeys): Boolean {
		for (i in 0 until value.count) {
			val memberIndex = _dimStartIndex[i] + value[i]
			if (_needReadLastValue) getBitmap(memberIndex)
			val longValue = _lastValues[memberIndex]

			if (longValue == 0.toLong() || !longValue.getBit(bitIndex))
				return false
		}

		return true
	}

	override fun get(index: Int): IDimensionKeys {
		return MinDimensionKeysList.SimpleDimensionKeys(index, this)
	}

	private fun getDimensionValue(index: Int, dimensionIndex: Int): Int {
		val longIndex = index / Long.SIZE_BITS
		val bitIndex = index % Long.SIZE_BITS
		val start = _dimStartIndex[dimensionIndex]
		// The members of a dimension occupy start until the next dimension's start, or until the
		// total member count for the last dimension. With starts [0, 3] and 8 members, dimension 1
		// scans 3 until 8.
		val end = if (dimensionIndex < _dimStartIndex.size - 1) _dimStartIndex[dimensionIndex + 1] else _memberBitmaps.size

		if (longIndex == _count / Long.SIZE_BITS) {
			if (bitIndex < _remCount) {
				for (i in start until end) {
					if (_needReadLastValue) getBitmap(i)
					val longValue = _lastValues[i]

					if (longValue != 0.toLong() && longValue.getBit(bitIndex)) {
						return i - start
					}
				}

				throw Res.getRuntimeException(Res.commonException_6, index)
			} else {
				throw Res.getRuntimeException(Res.minDimensionKeysListException_3, index, count)
			}
		} else {
			for (i in start until end) {
				val longValue = getBitmap(i)[longIndex]

				if (longValue != 0.toLong() && longValue.getBit(bitIndex)) {
					return i - start
				}
			}

			throw Res.getRuntimeException(Res.commonException_6, index)
		}
	}

    /**
     * A lazy row view that holds only its index and reads each dimension value from the owning
     * list on demand.
     */
    private class SimpleDimensionKeys internal constructor(
			private val index: Int,
			private val owner: MinDimensionKeysList
	) : DimensionKeysBase(owner._cube) {
		override fun get(dimensionIndex: Int): Int {
			return owner.getDimensionValue(index, dimensionIndex)
		}

		override fun equals(other: IDimensionKeys): Boolean {
			return other.count == count && owner.isValueAtIndex(index, other)
		}
	}

	override fun force() {
		updateLastValues()

		if (_smallMembersUpdateMode) {
			for (memberBitMap in _memberBitmaps) {
				(memberBitMap as? IDataContainer)?.force()
			}
		} else {
			// In large mode, only bitmaps recorded since the last force are forced; the set is
			// then cleared.
			var i = _forceMembersSet.nextSetBit(0)
			while (i >= 0) {
				(_memberBitmaps[i] as? IDataContainer)?.force()
				i = _forceMembersSet.nextSetBit(i + 1)
			}

			_forceMembersSet.clear()
		}
	}

	override fun close() {
		for (memberBitMap in _memberBitmaps) {
			(memberBitMap as? Closeable)?.close()
		}
	}
}
