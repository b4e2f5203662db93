package kd.olap.fel.common

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.undefined

import org.decimal4j.immutable.Decimal6f

/**
 * Arithmetic on measure values. null and undefined stand for an empty cell: they add as nothing,
 * and a product or quotient with an empty side is empty. Two integers give an integer (Int while
 * it fits, then Long, then BigDecimal on overflow); Decimal6f with Decimal6f or an integer gives
 * Decimal6f while it fits; anything else gives BigDecimal.
 */
object OperateUtils {
    private const val MaxDivideScale = 15
    private val MaxDecimal = BigDecimal(java.lang.Long.MAX_VALUE)
    private val MinDecimal = BigDecimal(java.lang.Long.MIN_VALUE)
    private val MaxDecimal6f = Decimal6f.MAX_VALUE.toBigDecimal()
    private val MinDecimal6f = Decimal6f.MIN_VALUE.toBigDecimal()

    fun add(a: Any?, b: Any?): Any? {
        if (isEmpty(a)) return plus(b)
        if (isEmpty(b)) return plus(a)
        val x = toNumber(a)
        val y = toNumber(b)
        if (isIntegral(x) && isIntegral(y)) {
            val xl = x.toLong()
            val yl = y.toLong()
            val r = xl + yl
            // Overflow happened when both operands have a sign the result does not share.
            return if (((xl xor r) and (yl xor r)) < 0) BigDecimal.valueOf(xl).add(BigDecimal.valueOf(yl)) else narrow(x, y, r)
        }
        return toResult(x, y, toBigDecimal(x).add(toBigDecimal(y)))
    }

    fun sub(a: Any?, b: Any?): Any? {
        if (isEmpty(b)) return plus(a)
        if (isEmpty(a)) return negate(b)
        val x = toNumber(a)
        val y = toNumber(b)
        if (isIntegral(x) && isIntegral(y)) {
            val xl = x.toLong()
            val yl = y.toLong()
            val r = xl - yl
            return if (((xl xor yl) and (xl xor r)) < 0) BigDecimal.valueOf(xl).subtract(BigDecimal.valueOf(yl)) else narrow(x, y, r)
        }
        return toResult(x, y, toBigDecimal(x).subtract(toBigDecimal(y)))
    }

    fun mul(a: Any?, b: Any?): Any? {
        if (isEmpty(a) || isEmpty(b)) return null
        val x = toNumber(a)
        val y = toNumber(b)
        if (isIntegral(x) && isIntegral(y)) {
            val xl = x.toLong()
            val yl = y.toLong()
            val high = Math.multiplyHigh(xl, yl)
            val r = xl * yl
            // The product fits in a Long only when the high half is the sign extension of the low.
            return if ((high == 0L && r >= 0) || (high == -1L && r < 0)) narrow(x, y, r) else BigDecimal.valueOf(xl).multiply(BigDecimal.valueOf(yl))
        }
        return toResult(x, y, toBigDecimal(x).multiply(toBigDecimal(y)))
    }

    /**
     * Dividing by zero or by an empty cell gives an empty cell.
     */
    fun div(a: Any?, b: Any?): Any? {
        if (isEmpty(a) || isEmpty(b)) return null
        val x = toNumber(a)
        val y = toNumber(b)
        val divisor = toBigDecimal(y)
        if (divisor.signum() == 0) return null
        var r = toBigDecimal(x).divide(divisor, MathContext.DECIMAL128)
        if (r.scale() > MaxDivideScale) {
            r = r.setScale(MaxDivideScale, RoundingMode.HALF_UP)
        }
        if (isIntegral(x) && isIntegral(y)) {
            // An exact integer quotient stays an integer, e.g. 6 / 3 gives 2 while 7 / 2 gives 3.5.
            if (r.stripTrailingZeros().scale() <= 0) {
                val q = r.setScale(0, RoundingMode.UNNECESSARY)
                if (q >= MinDecimal && q <= MaxDecimal) return narrow(x, y, q.toLong())
            }
            return r
        }
        return toResult(x, y, r)
    }

    /**
     * Unary plus: the value itself, with undefined read as an empty cell.
     */
    fun plus(a: Any?): Any? {
        return if (a === undefined) null else a
    }

    fun negate(a: Any?): Any? {
        if (isEmpty(a)) return null
        return when (val x = toNumber(a)) {
            is Int -> if (x == Int.MIN_VALUE) -(x.toLong()) else -x
            is Long -> if (x == Long.MIN_VALUE) BigDecimal.valueOf(x).negate() else -x
            is Short -> -(x.toInt())
            is Byte -> -(x.toInt())
            is Decimal6f -> if (x == Decimal6f.MIN_VALUE) x.toBigDecimal().negate() else x.negate()
            is BigDecimal -> x.negate()
            is BigInteger -> x.negate()
            is Double -> -x
            is Float -> -x
            else -> toBigDecimal(x).negate()
        }
    }

    /**
     * An empty cell or a zero adds nothing to a sum, so such values need not be stored.
     */
    fun isDefaultValue(a: Any?): Boolean {
        return when (a) {
            null -> true
            undefined -> true
            is Int -> a == 0
            is Long -> a == 0L
            is Short -> a.toInt() == 0
            is Byte -> a.toInt() == 0
            is Decimal6f -> a.isZero
            is BigDecimal -> a.signum() == 0
            is BigInteger -> a.signum() == 0
            is Double -> a == 0.0
            is Float -> a == 0f
            else -> false
        }
    }

    /**
     * True when the value lies within the range of a Long.
     */
    fun isInScope(value: BigDecimal): Boolean {
        return value >= MinDecimal && value <= MaxDecimal
    }

    fun isInScope(value: BigInteger): Boolean {
        return value.bitLength() < Long.SIZE_BITS
    }

    private fun isEmpty(a: Any?): Boolean = a == null || a === undefined

    private fun toNumber(a: Any?): Number {
        return a as? Number ?: throw NotSupportedException("not a number: $a (${a!!.javaClass.name})")
    }

    private fun isIntegral(x: Number): Boolean = x is Int || x is Long || x is Short || x is Byte

    /**
     * Two operands narrower than Long give an Int while the result fits in one.
     */
    private fun narrow(x: Number, y: Number, r: Long): Number {
        return if (x !is Long && y !is Long && r >= Int.MIN_VALUE && r <= Int.MAX_VALUE) r.toInt() else r
    }

    private fun toBigDecimal(x: Number): BigDecimal {
        return when (x) {
            is BigDecimal -> x
            is Decimal6f -> x.toBigDecimal()
            is Int, is Long, is Short, is Byte -> BigDecimal.valueOf(x.toLong())
            is BigInteger -> BigDecimal(x)
            // Goes through the decimal text, so 0.1 stays 0.1.
            is Double, is Float -> BigDecimal.valueOf(x.toDouble())
            else -> BigDecimal(x.toString())
        }
    }

    private fun toResult(x: Number, y: Number, r: BigDecimal): Number {
        val decimal6f = (x is Decimal6f || isIntegral(x)) && (y is Decimal6f || isIntegral(y))
        return if (decimal6f && r >= MinDecimal6f && r <= MaxDecimal6f) Decimal6f.valueOf(r) else r
    }
}
