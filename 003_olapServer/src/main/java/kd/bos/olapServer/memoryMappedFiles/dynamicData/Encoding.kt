/*
 * Packs values for heap storage into one of two forms: a non-negative Int whose top 3 bits hold a
 * decimal scale of 0 to 3 and whose low 29 bits hold an unscaled value, or a byte record whose
 * first byte's high nibble names the type (0 or 1 for a signed number, 2 boolean, 3 string, 4
 * UUID, 7 flagged binary). encode dispatches on the runtime type. It returns the packed Int, or it
 * returns -1 after filling ctx.byteArray and ctx.len, or after writing into a stream from
 * ctx.createStream. The two decode overloads reverse the two forms. BigDecimal encoding reads the
 * JDK BigDecimal fields intCompact and intVal through sun.misc.Unsafe, using offsets resolved once
 * in the companion initializer.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.math.BigDecimal
import java.math.BigInteger
import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.tools.Res

import org.decimal4j.immutable.Decimal6f

import sun.misc.Unsafe

class Encoding : IEncoding {

    /**
     * Reverses the packed Int form: zipInt shr 29 is the scale. For example, 15 or (1 shl 29)
     * gives scale 1 and unscaled 15, which is Decimal6f 1.5, while scale 0 returns the raw Int.
     * Any negative input, including the -1 that encode returns, shifts to a negative dotLen and
     * throws.
     */
    override fun decode(zipInt: Int): Any {
        val dotLen = zipInt shr 29

        return if (dotLen == 0) {
            zipInt and 0x1fffffff
        } else if (dotLen in 1..3) {
            Decimal6f.valueOfUnscaled(((zipInt and 0x1fffffff).toLong()), dotLen)
        } else {
            throw IllegalArgumentException("zipInt = $zipInt")
        }
    }

    /**
     * Each branch either returns a packed Int, which is non-negative because its top bits hold 0
     * to 3, or returns -1 after writing the value into ctx, so the sign separates the two results.
     * Null and unlisted types throw NotSupportedException.
     */
    override fun encode(value: Any?, ctx: EncodeContext): Int {
        return when (value) {
            is Boolean -> encodeBool(value, ctx)
            is Int -> encodeInt(value, ctx)
            is BigDecimal -> encodeBigDecimal(value, ctx)
            is String -> encodeString(value, ctx)
            is Long -> encodeLong(value, ctx)
            is Decimal6f -> encodeDecimal(value, ctx)
            is UUID -> encodeUUID(value, ctx)
            is IBoxedOutputStream -> encodeStream(value, ctx)
            is ByteArray -> encodeByteArray(value, ctx)
            else -> throw NotSupportedException("encode in heap error,notSupported")
        }
    }

    /**
     * Reads the record written by the encode helpers; len is the record length and is used only
     * for strings and flagged binary. The high nibble of the first byte chooses the type, and for
     * numbers the low nibble is the scale.
     */
    override fun decode(byteArray: ByteArray, len: kotlin.Int): Any {
        val value = byteArray[0].toInt()
        return when (value shr 4) {
            0 -> decodeDecimal(byteArray, value, false)
            1 -> decodeDecimal(byteArray, value, true)
            // encodeBool stores 1 for true and 10 for false, so any byte other than 1 reads as
            // false.
            2 -> byteArray[1] == 1.toByte()
            3 -> {
                return when (value) {
                    48 -> ""
                    49 -> {
                        // Flag 49 is written only for a one-byte UTF-8 encoding, that is an ASCII
                        // character, so the single byte maps straight to a Char.
                        byteArray[1].toInt().toChar().toString()
                    }
                    // Skips the header byte, so len must be the byte count plus one. encodeString
                    // keeps this because flag 50 means at least two bytes, and such a length is
                    // never padded.
                    50 -> String(byteArray, 1, len - 1, Charsets.UTF_8)
                    else -> throw IllegalArgumentException("Failed requirement.")
                }
            }
            4 -> decodeUUID(byteArray)
            7 -> {
                decodeByteArray(byteArray, len)
            }
            else -> throw NotSupportedException("decode in heap error,notSupported")
        }
    }

    companion object {
        private val unsafe: Unsafe

        private val intValOffset: Long

        private val intCompactOffset: Long

        /**
         * Obtains the Unsafe singleton by reflection on its private theUnsafe field. The offsets
         * of BigDecimal's private intVal and intCompact fields are computed here once and reused
         * by getIntVal and getIntCompact.
         */
        init {
            val unsafeField = Unsafe::class.java.getDeclaredField("theUnsafe")
            unsafeField.isAccessible = true
            unsafe = unsafeField.get(null) as Unsafe
            intValOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intVal"))
            intCompactOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intCompact"))
        }

        /**
         * powerDecimals[i] is 10^(i+1), so callers index with one less than the number of digits
         * to drop: powerDecimals[scale - realScale - 1] divides by 10^(scale - realScale).
         */
        private val powerDecimals = arrayOf(10L, 100L, 1000L, 10000L, 100000L, 1000000L,
                10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L,
                10000000000000L, 100000000000000L, 1000000000000000L)

        // 高 3 位存放小数位数，低 29 位存放数值
        private val decimalDotMarks = arrayOf(0, 1 shl 29, 2 shl 29, 3 shl 29)

        /**
         * Bounds for BigDecimal values on the slow path; values outside them throw.
         */
        private val LongMaxValue = BigDecimal(java.lang.Long.MAX_VALUE)
        private val LongMinValue = BigDecimal(java.lang.Long.MIN_VALUE)
        /**
         * Largest scale kept; larger scales are rounded half up to 15 digits.
         */
        private const val MaxDecimalScale = 15
        /**
         * Sentinel that BigDecimal stores in intCompact when the unscaled value does not fit in a
         * long; the value is then held in intVal.
         */
        private const val INFLATED = java.lang.Long.MIN_VALUE

        /**
         * Returns the BigDecimal's BigInteger unscaled value, or null when the field holds no
         * BigInteger.
         */
        private fun getIntVal(value: BigDecimal): BigInteger? {
            var objectVolatile: Any? = unsafe.getObjectVolatile(value, intValOffset)
            if (objectVolatile !is BigInteger) {
                objectVolatile = null
            }
            return objectVolatile as BigInteger?
        }

        private fun getIntCompact(value: BigDecimal): Long {
            return unsafe.getLongVolatile(value, intCompactOffset)
        }

        /**
         * Fast path: a scale of 0 to 15 with a long-sized unscaled value goes straight to
         * simpleEncodeBigDecimal. Otherwise the value must lie in the long range. Its scale is
         * capped at 15 and trailing zeros are stripped, and it is then encoded from its new
         * intCompact, or as a 7-bit BigInteger when the unscaled value still exceeds a long.
         */
        private fun encodeBigDecimal(value: BigDecimal, ctx: EncodeContext): kotlin.Int {
            val scale = value.scale()
            var intCompact = Encoding.getIntCompact(value)
            if (0 <= scale && MaxDecimalScale >= scale && intCompact != INFLATED) {
                return simpleEncodeBigDecimal(intCompact, scale, ctx)
            }
            if (value >= LongMinValue && value <= LongMaxValue) {
                var newValue = value
                if (scale > MaxDecimalScale) {
                    newValue = value.setScale(MaxDecimalScale, BigDecimal.ROUND_HALF_UP)
                }
                // Stripping can leave a negative scale: 1200 becomes 12E+2 with scale -2, and
                // rebuilding from the plain string "1200" restores scale 0, which the record
                // header needs.
                newValue = newValue.stripTrailingZeros()
                var newScale = newValue.scale()
                if (newScale < 0) {
                    newValue = BigDecimal(newValue.toPlainString())
                    newScale = newValue.scale()
                }
                intCompact = Encoding.getIntCompact(newValue)
                if (intCompact != INFLATED) {

                    require(newScale in 0..MaxDecimalScale)
                    return simpleEncodeBigDecimal(intCompact, newScale, ctx)
                } else {
                    // Reached when a value in the long range still has an unscaled value wider
                    // than a long. For example, 9000000000.123456789012345 at scale 15 has 25
                    // unscaled digits.
                    val byteArray = ctx.byteArray
                    var intVal = Encoding.getIntVal(newValue) as BigInteger

                    // The sign goes into the header as 16 and only the magnitude is written,
                    // matching the 0 or 1 high nibble that decode dispatches on.
                    val firstMask = if (intVal >= BigInteger.ZERO) 0 else 16

                    if (firstMask != 0) {
                        intVal = intVal.negate();
                    }

                    require(newScale >= 0)
                    // scale < 31
                    byteArray[0] = (firstMask or newScale).toByte()

                    val len = BytesTransform.write7BitEncodedBigInteger(intVal, byteArray, 1)

                    // Record length is the header byte plus the length returned by the writer,
                    // padded to at least 3 bytes.
                    ctx.len = if (len < 3) 3 else len + 1
                    return -1
                }
            } else {
                throw Res.getNotSupportedException(Res.ArrayJsonReaderException_8, LongMinValue, LongMaxValue, value)
            }
        }

        /**
         * Packs when the scale is 0 to 3 and the unscaled value is in 0..536870911 (the 29-bit
         * mask 0x1fffffff). For example, 12.34 with unscaled 1234 and scale 2 gives 1234 or (2 shl
         * 29). Otherwise it asks RealScale.getLen for a scale and, if that differs, divides off
         * the dropped digits and tries to pack again. Failing that, it writes a sign and scale
         * header followed by a 7-bit long.
         */
        private fun simpleEncodeBigDecimal(intCompact: Long, scale: kotlin.Int, ctx: EncodeContext): kotlin.Int {

            var intCompactLocal = intCompact
            if (scale <= 3) {
                if (0L <= intCompactLocal && 536870911L >= intCompactLocal) {
                    return intCompactLocal.toInt() or decimalDotMarks[scale]
                }
            }

            val realScale = RealScale.getLen(intCompactLocal, scale)

            if (realScale != scale) {
                // Drops scale - realScale digits; for example, scale 5 with realScale 2 divides by
                // powerDecimals[2] = 1000.
                intCompactLocal /= powerDecimals[scale - realScale - 1]

                if (realScale <= 3) {
                    if (0L <= intCompactLocal && 536870911L >= intCompactLocal) {
                        return intCompactLocal.toInt() or decimalDotMarks[realScale]
                    }
                }
            }

            val byteArray = ctx.byteArray
            val firstMask = if (intCompactLocal >= 0L) 0 else 16
            if (firstMask != 0) {
                intCompactLocal = -intCompactLocal
            }


            // The header takes realScale, which equals scale when no digits were dropped.
            byteArray[0] = (firstMask or realScale).toByte()

            val len = BytesTransform.write7BitEncodedLong(intCompactLocal, byteArray, 1)

            ctx.len = if (len < 3) 3 else len + 1

            return -1
        }

        /**
         * Header 48, 49 or 50 (type nibble 3) records whether the UTF-8 bytes number zero, one or
         * more, and the bytes follow the header from index 1. ctx.getByteArray(len) is asked for
         * room for all bytes plus the header.
         */
        private fun encodeString(value: String, ctx: EncodeContext): kotlin.Int {
            val bytes = value.toByteArray()
            val len = bytes.size + 1
            val byteArray = ctx.getByteArray(len)
            System.arraycopy(bytes, 0, byteArray, 1, bytes.size)

            val flag: kotlin.Int = when (bytes.size) {
                0 -> {
                    48
                }
                1 -> {
                    49
                }
                else -> {
                    50
                }
            }

            byteArray[0] = flag.toByte()
            // Empty and one-byte strings are padded to the 3-byte minimum; decode reads their
            // content according to the flag, not len.
            ctx.len = if (len < 3) 3 else len
            return -1
        }

        /**
         * Writes header 32 (type nibble 2) and one value byte, with a fixed 3-byte length.
         */
        private fun encodeBool(value: Boolean, ctx: EncodeContext): kotlin.Int {
            val byteArray = ctx.byteArray
            byteArray[0] = 32.toByte()
            if (value) {
               byteArray[1] = 1.toByte()
            }else{
                byteArray[1] = 10.toByte()
            }
            ctx.len = 3
            return -1
        }
        /**
         * Decimal6f keeps an unscaled long at scale 6. getLenAs6Scale gives the scale to keep, and
         * dividing by powerDecimals[5 - dotLen] = 10^(6 - dotLen) drops the rest. For example, 1.5
         * has unscaled 1500000; with dotLen 1 it becomes 15 and packs as 15 or (1 shl 29).
         */
        private fun encodeDecimal(value: Decimal6f, ctx: EncodeContext): kotlin.Int {

            val uValue = value.unscaledValue()

            val dotLen = RealScale.getLenAs6Scale(uValue)
            if (uValue >= 0L && dotLen <= 3) {
                var result = uValue / powerDecimals[5 - dotLen]
                if (0L <= result && 536870911L >= result) {
                    return result.toInt() or decimalDotMarks[dotLen]
                }
            }



            val byteArray = ctx.byteArray


            require(dotLen in 0..6)

            val firstMark = if (uValue >= 0L) 0 else 16
            val localUValue = if (uValue < 0L) (if (uValue == Long.MIN_VALUE) 0L else -uValue) else uValue
            // scale < 31
            byteArray[0] = (firstMark or dotLen).toByte()

            // At dotLen 6 no digits are dropped, and the index 5 - 6 would fall outside
            // powerDecimals, so the value is used as is.
            val lastScaleValue = if (dotLen == 6) localUValue else localUValue / powerDecimals[5 - dotLen]

            val len = BytesTransform.write7BitEncodedLong(lastScaleValue, byteArray, 1)

            ctx.len = if (len < 3) 3 else len + 1

            return -1
        }

        /**
         * Header 64 (type nibble 4), then the UUID's two halves big-endian at indexes 1 and 9, 17
         * bytes in all; decodeUUID reads the same offsets.
         */
        private fun encodeUUID(value: UUID, ctx: EncodeContext): kotlin.Int {
            val byteArray = ctx.byteArray
            byteArray[0] = 64.toByte()
            Bits.putLongB(value.mostSignificantBits, byteArray, 1)
            Bits.putLongB(value.leastSignificantBits, byteArray, 9)
            ctx.len = 17
            return -1
        }
        /**
         * Writes the three-byte prefix 112 (type nibble 7) with flag 1 in big-endian order, then
         * the raw bytes; decodeByteArray returns bytes 3 onward for flag 1. The length lives in
         * the stream, so ctx.len is not set here.
         */
        private fun encodeByteArray(value: ByteArray, ctx: EncodeContext): kotlin.Int {

            val stream = ctx.createStream(value.size + 3);
            stream.write(byteArrayOf(112.toByte(),0.toByte(),1.toByte()));
            stream.write(value);
            return -1;
        }

        /**
         * Uses the same 3-byte prefix as encodeByteArray, but with the value's own dataTypeFlag
         * split into high and low bytes, after which the value writes itself into the stream.
         */
        private fun encodeStream(value: IBoxedOutputStream, ctx: EncodeContext): kotlin.Int {

            val stream = ctx.createStream(value.minCapacity + 3);
            val v = value.dataTypeFlag.toInt();
            stream.write(byteArrayOf(112.toByte(), ((v ushr 8) and 0xff).toByte(), (v and 0xff).toByte()));
            value.write(stream);
            return -1;

        }

        /**
         * Values in 0..536870911 are returned as the packed Int with scale 0. Others become a
         * record with header 0 or 16 and a 7-bit magnitude, which decodeDecimal reads back with
         * scale 0.
         */
        private fun encodeLong(value: Long, ctx: EncodeContext): kotlin.Int {
            if (0L > value || 536870911L < value) {
                val byteArray = ctx.byteArray
                val firstMask = if (value >= 0L) 0 else 16

                var localSValue = if (value < 0L) (if (value == Long.MIN_VALUE) 0L else -value) else value

                byteArray[0] = firstMask.toByte()
                val len = BytesTransform.write7BitEncodedLong(localSValue, byteArray, 1)
                ctx.len = if (len < 3) 3 else len + 1
                return -1
            }
            return value.toInt()
        }

        /**
         * Works like encodeLong, but the negation is done in Long, so Int.MIN_VALUE yields
         * magnitude 2147483648 without overflowing.
         */
        private fun encodeInt(value: kotlin.Int, ctx: EncodeContext): kotlin.Int {
            if (0 > value || 536870911 < value) {
                val byteArray = ctx.byteArray
                val firstMask = if (value >= 0) 0 else 16

                var localSValue = if (value < 0) -value.toLong() else value.toLong()

                byteArray[0] = firstMask.toByte()
                val len = BytesTransform.write7BitEncodedLong(localSValue, byteArray, 1)
                ctx.len = if (len < 3) 3 else len + 1
                return -1
            }
            return value
        }

        /**
         * Rebuilds a signed number from the magnitude at index 1. With scale 0 it returns an Int
         * when the value fits and a Long otherwise. Scales 1 to 6 prefer Decimal6f and fall back
         * to BigDecimal, and larger scales always give BigDecimal.
         */
        private fun decodeDecimal(byteArray: ByteArray, firstMark: kotlin.Int, sign: Boolean): Any {
            var uValue = BytesTransform.Read7BitEncodedLong(byteArray, 1)
            return if (uValue >= 0L) {
                if (sign) {
                    uValue = if (uValue == 0L) Long.MIN_VALUE else -uValue
                }
                val dotLen = firstMark and 0x0F;
                val o = if (dotLen == 0) {
                    // return int
                    if (Int.MIN_VALUE > uValue || Int.MAX_VALUE < uValue) {
                        uValue
                    } else {
                        uValue.toInt()
                    }
                } else {
                    if (dotLen <= 6) {
                        tryConvertToDecimal(uValue, dotLen) ?: BigDecimal.valueOf(uValue, dotLen)
                    } else {
                        BigDecimal.valueOf(uValue, dotLen);
                    }
                }
                return o
            } else {
                // A negative read marks a magnitude wider than 63 bits. Its low 63 bits are kept,
                // and a second 7-bit value read at offset 10 supplies the higher bits, shifted
                // left by 63.
                val firstUnScaleVal = BigInteger.valueOf(uValue and 0x7FFFFFFFFFFFFFFF)

                val integer = BigInteger.valueOf(
                        BytesTransform.Read7BitEncodedLong(
                                byteArray,
                                10));

                val nextUnScaleVal = integer.shiftLeft(63)

                var resultUnScaleVal = firstUnScaleVal.or(nextUnScaleVal);
                if (sign) {
                    resultUnScaleVal = resultUnScaleVal.negate();
                }
                val dotLen = firstMark and 0x0F;
                return BigDecimal(resultUnScaleVal, dotLen)
            }
        }

        /**
         * 尝试转换为 Decimal6f，数值超出范围时返回 null
         */
        private fun tryConvertToDecimal(uValue: Long, dotLen: Int): Decimal6f? {
            // Each bound is the floor of Long.MAX_VALUE divided by 10^(6 - dotLen), for example
            // 92233720368547 for dotLen 1. This keeps the value inside the long that Decimal6f
            // holds once it is rescaled to 6 places.
            val inRange = when (dotLen) {
                1 -> -92233720368547L <= uValue && 92233720368547L >= uValue
                2 -> -922337203685477L <= uValue && 922337203685477L >= uValue
                3 -> -9223372036854775L <= uValue && 9223372036854775L >= uValue
                4 -> -92233720368547758L <= uValue && 92233720368547758L >= uValue
                5 -> -922337203685477580L <= uValue && 922337203685477580L >= uValue
                6 -> Long.MIN_VALUE <= uValue && Long.MAX_VALUE >= uValue
                else -> true
            }
            return if (inRange) {
                Decimal6f.valueOfUnscaled(uValue, dotLen)
            } else {
                null
            }
        }

        private fun decodeUUID(bytes: ByteArray): UUID {
            val mostSigBits: Long = Bits.getLongB(bytes, 1)
            val leastSigBits: Long = Bits.getLongB(bytes, 9);
            return UUID(mostSigBits, leastSigBits);
        }

        /**
         * Bytes 1 and 2 hold the flag written by encodeByteArray or encodeStream, and bytesSize
         * bounds the payload that starts at index 3. Flag 1 returns a copy of the raw bytes, flag
         * 2 returns an IntArray read through IntArrayInputStream, and other flags throw.
         */
        private fun decodeByteArray(byteArray: ByteArray, bytesSize: kotlin.Int): Any {
            val dataTypeFlags = (byteArray[1].toInt() shl 8) + byteArray[2];
            when (dataTypeFlags) {
                1 -> {
                    return byteArray.copyOfRange(3,bytesSize)
                }
                2 -> {
                    return IntArrayInputStream(byteArray.inputStream(3,bytesSize)).toIntArray()
                }
                else -> throw NotSupportedException("decode in heap error,not supported flag:" + dataTypeFlags)
            }
        }



    }
}
