/*
 * Stores a 256-slot segment as the bitwise complement of each value on top of a MinArraySegment,
 * so slots equal to -1 map to 0 and are not written. The companion checks a bitmap segment's entry
 * to see whether this form is estimated to be smaller. If it is, the companion rewrites the
 * segment in place in the same buffer, clears leftover bitmap bytes and marks the entry as no
 * longer a bitmap. One cached 256-long scratch array is shared across calls through an atomic
 * reference.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Array segment that stores the complement of each value, so segments that are mostly -1 take little space.
 */
class MinInvArraySegment(buffer: IByteBuffer, offset: Long, arrayCount: Int) : IMinBitmapSegment {
    private val realSegment = MinArraySegment(buffer, offset, arrayCount)
    val arrayCount: Int
        get() = realSegment.arrayCount

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        // -1 complements to 0, so it is skipped rather than stored.
        if (value == -0x1L) {
            return this
        }
        realSegment.update(index, value.inv())
        return this
    }

    override fun get(index: Int): Long {
        return realSegment[index].inv()
    }

    /**
     * Forcing and entry filling are not offered by this wrapper and always throw.
     */
    override fun force() {
        throw NotSupportedException()
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        throw NotSupportedException()
    }

    override val nextSegmentOffset: Long
        get() = realSegment.nextSegmentOffset

    companion object {
        /**
         * getAndSet(null) hands the cached array to one caller while others allocate their own;
         * release puts an array back only when the slot is empty.
         */
        private val longArrayRef = AtomicReference<LongArray?>()
        private val longArrayCache: LongArray
            get() {
                var longArray = longArrayRef.getAndSet(null)
                if (longArray == null) {
                    longArray = LongArray(256)
                }
                return longArray
            }

        private fun releaseLongArrayCache(longArray: LongArray) {
            longArrayRef.compareAndSet(null, longArray)
        }

        fun trySwitchInvArraySegment(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): MinInvArraySegment? {
            val negativeOneCount = getNegativeOneCount(buffer, entry.position, entry.validCount)
            val bitmapSize = entry.validCount * 8
            // Each slot not equal to -1, including empty slots that become 0, is estimated at 9
            // bytes plus 1; e.g. validCount 200 all -1 leaves 56 such slots, 505 bytes against a
            // 1600-byte bitmap, so it switches.
            val invArraySize = (256 - negativeOneCount) * 9 + 1
            // At most 127 such slots are accepted, matching the 7-bit count written into the
            // header byte.
            if (0 <= 256 - negativeOneCount && 256 - negativeOneCount <= 127 && bitmapSize > invArraySize) {
                return switchMinInvArraySegment(buffer, entry)
            }
            return null
        }

        private fun switchMinInvArraySegment(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): MinInvArraySegment {
            val validCount = entry.validCount
            val position = entry.position
            val frontEmptyCount = entry.frontEmptyCount
            val invArraySegment = MinInvArraySegment(buffer, position, 0)
            val arrayLong = longArrayCache
            for (i in 0..<validCount) {
                // The new segment starts at the same position in the same buffer, so values are
                // copied out first because its writes can overwrite the bitmap being read.
                arrayLong[i] = buffer.getLong(position + i * 8)
            }
            // Slots are written in ascending order 0 to 255: leading empties as 0, then the copied
            // values, then trailing empties as 0, each 0 becoming -1 underneath.
            for (i in 0..<frontEmptyCount) {
                invArraySegment.update(i, 0)
            }
            for (i in 0..<validCount) {
                invArraySegment.update(i + frontEmptyCount, arrayLong[i])
            }
            // The scratch array goes back as soon as the copied values are written.
            releaseLongArrayCache(arrayLong)
            for (i in frontEmptyCount + validCount..<256) {
                invArraySegment.update(i, 0)
            }
            //清空掉旧位图的数据
            val start = invArraySegment.nextSegmentOffset
            val end = position + validCount * 8
            // Only when the new segment ends at or before the old bitmap's end are the bytes
            // between them zeroed.
            if (start <= end) {
                buffer.clearData(start, end - start)
            }
            // the segment is no longer stored as a bitmap
            entry.isBitmap = false
            //update buffer as array segment
            val arrayCount = invArraySegment.arrayCount
            require(arrayCount in 0..127)
            // The high bit marks the array form and the low 7 bits hold arrayCount, hence the
            // 0..127 check.
            buffer.putByte(position, (0x80 or arrayCount).toByte())
            return invArraySegment
        }

        private fun getNegativeOneCount(buffer: IByteBuffer, position: Long, validCount: Int): Int {
            var negativeOneCount = 0
            var i = position
            // Reads validCount longs at an 8-byte stride from position.
            while (i < position + validCount * 8) {
                val v = buffer.getLong(i)
                if (v == -0x1L) {
                    negativeOneCount++
                }
                i += 8L
            }
            return negativeOneCount
        }
    }
}
