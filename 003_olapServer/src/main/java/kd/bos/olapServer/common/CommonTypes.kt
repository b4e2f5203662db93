/*
 * Holds process-wide constants, settings with fallbacks, and small helpers for bit flags, unsigned
 * byte conversion and full-buffer stream reads used across the server.
 */
package kd.bos.olapServer.common

import java.io.InputStream

const val DEBUG: Boolean = false

var dynamicCalcEnabled: Boolean = true

const val INVALID_LSN: Long = -1L

const val INVALID_CUBE_ID: Int = -1

val undefined  = object {
    override fun toString() = "Undefined"
} // a static object

val availableProcessors: Int = Runtime.getRuntime().availableProcessors()

private var _defaultWorkerCount: Int = 4

/**
 * the default worker count in cubes
 */
var defaultWorkerCount: Int
get() = _defaultWorkerCount
set(value) {
    // Zero or negative uses the processor count and larger values are capped; for example, 200
    // stores 128.
    _defaultWorkerCount = if (value <= 0) availableProcessors else Math.min(128, value)
}

private var _computingTimeOut = -1L

/// <summary>
/// the period of computing out of time, in seconds
/// </summary>
var computingTimeOut: Long
get() = if (_computingTimeOut <= 0L) 20L else _computingTimeOut
set(value) {
    _computingTimeOut = value
}

fun resetComputingTimeOut() {
    computingTimeOut = -1L
}

fun resetDefaultWorkerCount() {
    defaultWorkerCount = 4
}

inline fun statistics(body: () -> Unit) {
    // the body is not invoked
}

/**
 * Tests bit number bitCount, counted from 0 at the least significant bit; for example,
 * 5L.getBit(2) is true.
 */
fun Long.getBit(bitCount: Int): Boolean {
    return this and (1L shl bitCount) != 0L
}

fun Long.setTrue(bitCount: Int): Long {
    return this or (1L shl bitCount)
}

fun Long.setFalse(bitCount: Int): Long {
    return this and (1L shl bitCount).inv()
}

fun Int.getBit(bitCount: Int): Boolean {
    return this and (1 shl bitCount) != 0
}

fun Int.setTrue(bitCount: Int): Int {
    return this or (1 shl bitCount)
}

fun Int.setFalse(bitCount: Int): Int {
    return this and (1 shl bitCount).inv()
}

/**
 * Reads the byte as unsigned; for example, byte -1 becomes 255.
 */
fun Byte.toIntNoNegative(): Int = this.toInt() and 0xFF

fun Byte.toLongNoNegative(): Long = this.toLong() and 0xFF

fun Short.toIntNoNegative(): Int = this.toInt() and 0xFFFF

/**
 * Gives the number of 64-bit longs needed to hold bitCount bits, since shr 6 divides by 64; for
 * example, 64 gives 1, 65 gives 2 and 0 gives 0.
 */
fun bitCountToLongCount(bitCount: Int): Int {
    return when {
        bitCount % Long.SIZE_BITS == 0 -> bitCount shr 6
        else -> (bitCount shr 6) + 1
    }
}

fun InputStream.readByteArray(bytes: ByteArray): Int {
    return this.readByteArray(bytes, 0, bytes.size)
}

/**
 * A single read may return fewer bytes than asked, so this repeats until len bytes are read. A
 * result below len means the stream ended first.
 */
fun InputStream.readByteArray(bytes: ByteArray, offset: Int, len: Int): Int {
    var result = 0
    while(result < len) {
        val count = this.read(bytes, offset + result, len - result)
        if (count < 0) {
            return result
        }

        result += count
    }

    return result
}
