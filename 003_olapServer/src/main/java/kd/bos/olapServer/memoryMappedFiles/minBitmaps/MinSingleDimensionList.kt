/*
 * Stores a growing list of member indexes of one dimension as one bitmap per member, where bit i
 * of a member's bitmap is set when element i holds that member. Appends collect the bits of the
 * current partial 64-bit word in lastValues and write them into the member bitmaps once the word
 * fills. force writes a partial word without clearing it. When opened with a count that is not a
 * multiple of 64, the stored partial word is merged into lastValues lazily as each member's bitmap
 * is first loaded.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable
import java.io.IOException

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

class MinSingleDimensionList(
    private val dimension: Dimension,
    count: Int,
    private val getBitmap: (Dimension,Member) ->  IMinMutableBitmap
) : IMutableListInt, IDataContainer {
    override var count: Int = count
        private set
    private val memberCount: Int
    /**
     * One pending 64-bit word per member, covering elements from count - remCount onward.
     */
    private val lastValues: LongArray
    private var needReadLastValue: Boolean
    private val memberBitmaps: Array<IMinMutableBitmap?>
    /**
     * Bits already used in the pending word; equals count % 64.
     */
    private var remCount: Int

    init {
        memberCount = dimension.members.count
        lastValues = LongArray(memberCount)
        needReadLastValue = (this.count % 64 != 0)
        memberBitmaps = arrayOfNulls(memberCount)
        remCount = this.count % 64
    }

    override fun add(value: Int): Int {
        require(!(value < 0 || value >= memberCount))
        lastValues[value] = lastValues[value] or (1L shl remCount)
        remCount++
        if (remCount == 64) {
            putAndResetLastValues()
        }
        // Returns the new element's index, the count before the increment.
        return count++
    }

    override fun get(index: Int): Int {
        require(!(index < 0 || index >= count))
        val longIndex = index / 64
        val bitIndex = index % 64
        var longValue: Long
        // The element lies in the pending word; loading each bitmap first merges stored bits while
        // needReadLastValue is set.
        if (longIndex == count / 64) {
            for (i in 0..<memberCount) {
                if (needReadLastValue) getBitmap(i)
                longValue = lastValues[i]
                if (longValue != 0L) {
                    if (longValue.getBit(bitIndex)) return i
                }
            }
        } else {
            for (i in 0..<memberCount) {
                longValue = getBitmap(i)[longIndex]
                if (longValue != 0L) {
                    if (longValue.getBit(bitIndex)) return i
                }
            }
        }
        println(dimension.name)
        // No member has the bit set, so the element cannot be resolved.
        throw Res.getRuntimeException(Res.CommonException_6, index)
    }

    private fun getBitmap(index: Int): IMinMutableBitmap {
        var bitmap = memberBitmaps[index]
        if (bitmap == null) {
            val member = dimension.members[index]
            bitmap = getBitmap(dimension,member)
            memberBitmaps[index] = bitmap
        }
        val longIndex = count / 64
        // The OR merge can repeat harmlessly before the first flush, since count / 64 names the
        // same word.
        if (needReadLastValue) {
            lastValues[index] = lastValues[index] or bitmap[longIndex]
        }
        return bitmap
    }

    private fun putAndResetLastValues() {
        val longIndex = count / 64
        for (i in 0..<memberCount) {
            if (lastValues[i] != 0L) {
                var bitmap = memberBitmaps[i]
                if (bitmap == null) bitmap = getBitmap(i)
                bitmap.update(longIndex, lastValues[i])
                lastValues[i] = 0
            }
        }
        // After a flush the pending word is new, so stored bits no longer need merging.
        needReadLastValue = false
        remCount = 0
    }

    /**
     * Unlike putAndResetLastValues, the pending words and remCount are kept, so later adds
     * continue the same word.
     */
    private fun updateLastValues() {
        if (remCount > 0) {
            val longIndex = count / 64
            for (i in 0..<memberCount) {
                if (lastValues[i] != 0L) {
                    var bitmap = memberBitmaps[i]
                    if (bitmap == null) bitmap = getBitmap(i)
                    bitmap.update(longIndex, lastValues[i])
                }
            }
        }
    }

    override fun force() {
        updateLastValues()
        for (memberBitmap in memberBitmaps) {
            (memberBitmap as? IDataContainer)?.force()
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // Members never loaded stay null and are skipped by the safe cast.
        for (memberBitmap in memberBitmaps) {
            (memberBitmap as? Closeable)?.close()
        }
    }

}
