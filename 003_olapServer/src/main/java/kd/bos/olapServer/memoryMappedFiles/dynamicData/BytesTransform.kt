/*
 * Writes non-negative longs and BigIntegers as 7-bit groups, low bits first, with a 0x80
 * continuation bit, and reads longs back. A BigInteger that needs more than 63 bits is written as
 * nine fixed bytes followed by its upper part.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.math.BigInteger

import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.toLongNoNegative

internal object BytesTransform {
    private const val firstLongMark = Long.MAX_VALUE

    /*
     * Use Little-Endian Base 128 (LEB128)
     */
    fun write7BitEncodedBigInteger(value: BigInteger, buffer: ByteArray, start: Int): Int {
        // The value is split into its low 63 bits and everything above them. For example, 300 fits
        // in the low part and is written with write7BitEncodedLong.
        val firstLong = value.toLong() and Long.MAX_VALUE
        val secondLong = value.shiftRight(63).toLong()
        if (secondLong == 0L) {
            return write7BitEncodedLong(firstLong, buffer, start)
        } else {
            return write7BitEncodedAllLong(firstLong, buffer, start) +
                    write7BitEncodedLong(secondLong, buffer, start + 9);
        }
    }

    private fun write7BitEncodedAllLong(value: Long, buffer: ByteArray, start: Int): Int {
        require(value >= 0)
        var v = value
        // Nine bytes of 7 bits each cover exactly 63 bits. Every byte keeps its continuation bit,
        // so the upper part written at start + 9 follows directly.
        for (it in start until start + 9) {
            buffer[it] = ((v) or 0x80L).toByte()
            v = v shr 7;
        }
        return 9;
    }

    fun write7BitEncodedLong(value: Long, buffer: ByteArray, start: Int): Int {
        require(value >= 0)
        var v = value
        var index = start;
        // For example, 300 is written as 0xAC then 0x02, and the method returns 2.
        while (v >= 0x80) {
            buffer[index++] = ((v) or 0x80).toByte()
            v = v shr 7
        }
        buffer[index++] = (v).toByte()
        return index - start;
    }

    fun Read7BitEncodedLong(buffer: ByteArray, start: Int): Long {
        var count: Long = 0;
        var shift = 0;
        var index = start
        var b: Long
        do {
            // After nine bytes the shift reaches 63, the case that write7BitEncodedAllLong
            // produces. The method then returns through setTrue(63) without reading a tenth byte.
            if (shift == 63) {
                return count.setTrue(63)
            }
            b = buffer[index++].toLongNoNegative()
            count = count or ((b and 0x7F) shl shift)
            shift += 7
        } while ((b and 0x80) != 0L)
        return count;
    }
}
