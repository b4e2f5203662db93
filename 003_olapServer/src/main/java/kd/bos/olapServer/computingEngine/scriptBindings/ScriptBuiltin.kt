/*
 * Script-side helpers that coerce, test and round numbers of mixed types, so scripts can treat
 * BigDecimal, Decimal6f, boxed primitives and BigInteger alike; the constant is the variable name
 * the script bindings reserve.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.tools.Res

import kotlin.text.isBlank

import org.decimal4j.immutable.Decimal6f

object ScriptBuiltin {
    /**
     * Null and undefined become zero and each supported number or string becomes a BigDecimal,
     * e.g. 7 gives 7 and "1.5" gives 1.5; any other type throws a runtime exception naming its
     * class.
     */
    fun decimal(value: Any?): Any {
        return when {
            value == null || value == undefined -> BigDecimal.ZERO
            value is BigDecimal -> value
            value is Decimal6f -> value.toBigDecimal()
            value is Int -> value.toBigDecimal()
            value is Long -> value.toBigDecimal()
            value is Float -> value.toBigDecimal()
            value is Double -> value.toBigDecimal()
            value is String -> value.toBigDecimal()
            value is BigInteger -> value.toBigDecimal()
            else -> throw Res.getRuntimeException(Res.ScriptBuiltinException_1, value.javaClass, value)
        }
    }

    /**
     * Unrecognised types, including null and strings, are returned unchanged rather than rejected.
     */
    fun abs(value: Any?): Any? {
        return when (value) {
            is BigDecimal -> value.abs()
            is Decimal6f -> value.abs()
            is Int -> Math.abs(value)
            is Long -> Math.abs(value)
            is Float -> Math.abs(value)
            is Double -> Math.abs(value)
            is BigInteger -> value.abs()
            else -> value
        }
    }

    fun isEmpty(value: Any?): Boolean {
        return when {
            value == null || value == undefined -> true
            value == 0 || value == 0L || value == 0f || value == 0.0 -> true
            value is Decimal6f -> value.isZero
            value is String -> value.isEmpty()
            // compareTo ignores scale, so 0.00 counts as empty where equals would not match it.
            value is BigDecimal -> BigDecimal.ZERO.compareTo(value) == 0
            value is BigInteger -> BigInteger.ZERO.compareTo(value) == 0
            else -> false
        }
    }

    /**
     * Rounds half up and returns a BigDecimal for plain numbers, e.g. 2.345 with digits 2 gives
     * 2.35 and Int 7 gives 7.00; unknown types pass through unchanged.
     */
    fun round(value: Any?, digits: Int): Any? {
        return when (value) {
            is BigDecimal -> value.setScale(digits, BigDecimal.ROUND_HALF_UP)
            is Decimal6f -> value.round(digits, RoundingMode.HALF_UP)
            is Int -> value.toBigDecimal().setScale(digits, BigDecimal.ROUND_HALF_UP)
            is Long -> value.toBigDecimal().setScale(digits, BigDecimal.ROUND_HALF_UP)
            is Float -> value.toBigDecimal().setScale(digits, BigDecimal.ROUND_HALF_UP)
            is Double -> value.toBigDecimal().setScale(digits, BigDecimal.ROUND_HALF_UP)
            is BigInteger -> value.toBigDecimal().setScale(digits, BigDecimal.ROUND_HALF_UP)
            else -> value
        }
    }

    /**
     * Blank text becomes zero instead of failing the parse; other non-numeric text makes the
     * BigDecimal constructor throw.
     */
    private fun String.toBigDecimal(): BigDecimal {
        return if (isBlank()) BigDecimal.ZERO
        else BigDecimal(this)
    }
    const val builtin = "__builtin__"
}
