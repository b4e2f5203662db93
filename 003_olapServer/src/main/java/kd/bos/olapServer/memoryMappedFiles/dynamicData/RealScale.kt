/*
 * Counts how many fractional digits of a decimal carry information when the decimal is held as a
 * Long scaled by a power of ten. getLen picks a helper by scale, one per scale from 1 to 15. Each
 * helper tests the value against 10, 100, 1000 and so on, and stops at the first power that does
 * not divide it. The result is the scale minus the number of trailing zero digits, never below 0
 * and never above the scale. No state is kept, so calls can come in any order.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

internal object RealScale {
    /**
     * Returns the count of significant fractional digits for a value carrying scale decimal
     * places. Example: 12300 at scale 3 stands for 12.300; 12300 % 10 and % 100 are 0 but % 1000
     * is 300, so the result is 1. Scale 0 gives 0 without looking at the value, and a scale
     * outside 0..15 reaches the else branch and throws RuntimeException.
     */
    fun getLen(value: Long, scale: Int): Int {
        return when (scale) {
            // With no fractional digits there is nothing to count.
            0 -> 0
            1 -> getLenAs1Scale(value)
            2 -> getLenAs2Scale(value)
            3 -> getLenAs3Scale(value)
            4 -> getLenAs4Scale(value)
            5 -> getLenAs5Scale(value)
            6 -> getLenAs6Scale(value)
            7 -> getLenAs7Scale(value)
            8 -> getLenAs8Scale(value)
            9 -> getLenAs9Scale(value)
            10 -> getLenAs10Scale(value)
            11 -> getLenAs11Scale(value)
            12 -> getLenAs12Scale(value)
            13 -> getLenAs13Scale(value)
            14 -> getLenAs14Scale(value)
            15 -> getLenAs15Scale(value)
            else -> throw RuntimeException()
        }
    }

    /**
     * A value not divisible by 10 keeps its single decimal digit: 25 at scale 1 gives 1, while 30
     * gives 0.
     */
    private fun getLenAs1Scale(value: Long): Int {
        // Kotlin's % keeps the sign of the dividend, so -25 leaves remainder -5, which is still
        // nonzero; the sign never changes the result in any helper.
        return if (value % 10 != 0.toLong()) 1 else 0
    }

    /**
     * The lowest digit is checked first: 125 gives 2, 120 gives 1 and 100 gives 0, read as 1.25,
     * 1.2 and 1.
     */
    private fun getLenAs2Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 2 else if (value % 100 != 0.toLong()) 1 else 0
    }

    private fun getLenAs3Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 3 else if (value % 100 != 0.toLong()) 2 else if (value % 1000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs4Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 4 else if (value % 100 != 0.toLong()) 3 else if (value % 1000 != 0.toLong()) 2 else if (value % 10000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs5Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 5 else if (value % 100 != 0.toLong()) 4 else if (value % 1000 != 0.toLong()) 3 else if (value % 10000 != 0.toLong()) 2 else if (value % 100000 != 0.toLong()) 1 else 0
    }

    /**
     * Unlike the other helpers this one is not private, so it can be called directly as well as
     * through getLen; 1500000 at scale 6 yields 1, and 0 yields 0 because every remainder is 0.
     */
    fun getLenAs6Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 6 else if (value % 100 != 0.toLong()) 5 else if (value % 1000 != 0.toLong()) 4 else if (value % 10000 != 0.toLong()) 3 else if (value % 100000 != 0.toLong()) 2 else if (value % 1000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs7Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 7 else if (value % 100 != 0.toLong()) 6 else if (value % 1000 != 0.toLong()) 5 else if (value % 10000 != 0.toLong()) 4 else if (value % 100000 != 0.toLong()) 3 else if (value % 1000000 != 0.toLong()) 2 else if (value % 10000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs8Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 8 else if (value % 100 != 0.toLong()) 7 else if (value % 1000 != 0.toLong()) 6 else if (value % 10000 != 0.toLong()) 5 else if (value % 100000 != 0.toLong()) 4 else if (value % 1000000 != 0.toLong()) 3 else if (value % 10000000 != 0.toLong()) 2 else if (value % 100000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs9Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 9 else if (value % 100 != 0.toLong()) 8 else if (value % 1000 != 0.toLong()) 7 else if (value % 10000 != 0.toLong()) 6 else if (value % 100000 != 0.toLong()) 5 else if (value % 1000000 != 0.toLong()) 4 else if (value % 10000000 != 0.toLong()) 3 else if (value % 100000000 != 0.toLong()) 2 else if (value % 1000000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs10Scale(value: Long): Int {
        // From here the divisors exceed the Int range, so they are Long literals such as
        // 10000000000; 0 still yields 0 because every test fails.
        return if (value % 10 != 0.toLong()) 10 else if (value % 100 != 0.toLong()) 9 else if (value % 1000 != 0.toLong()) 8 else if (value % 10000 != 0.toLong()) 7 else if (value % 100000 != 0.toLong()) 6 else if (value % 1000000 != 0.toLong()) 5 else if (value % 10000000 != 0.toLong()) 4 else if (value % 100000000 != 0.toLong()) 3 else if (value % 1000000000 != 0.toLong()) 2 else if (value % 10000000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs11Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 11 else if (value % 100 != 0.toLong()) 10 else if (value % 1000 != 0.toLong()) 9 else if (value % 10000 != 0.toLong()) 8 else if (value % 100000 != 0.toLong()) 7 else if (value % 1000000 != 0.toLong()) 6 else if (value % 10000000 != 0.toLong()) 5 else if (value % 100000000 != 0.toLong()) 4 else if (value % 1000000000 != 0.toLong()) 3 else if (value % 10000000000 != 0.toLong()) 2 else if (value % 100000000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs12Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 12 else if (value % 100 != 0.toLong()) 11 else if (value % 1000 != 0.toLong()) 10 else if (value % 10000 != 0.toLong()) 9 else if (value % 100000 != 0.toLong()) 8 else if (value % 1000000 != 0.toLong()) 7 else if (value % 10000000 != 0.toLong()) 6 else if (value % 100000000 != 0.toLong()) 5 else if (value % 1000000000 != 0.toLong()) 4 else if (value % 10000000000 != 0.toLong()) 3 else if (value % 100000000000 != 0.toLong()) 2 else if (value % 1000000000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs13Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 13 else if (value % 100 != 0.toLong()) 12 else if (value % 1000 != 0.toLong()) 11 else if (value % 10000 != 0.toLong()) 10 else if (value % 100000 != 0.toLong()) 9 else if (value % 1000000 != 0.toLong()) 8 else if (value % 10000000 != 0.toLong()) 7 else if (value % 100000000 != 0.toLong()) 6 else if (value % 1000000000 != 0.toLong()) 5 else if (value % 10000000000 != 0.toLong()) 4 else if (value % 100000000000 != 0.toLong()) 3 else if (value % 1000000000000 != 0.toLong()) 2 else if (value % 10000000000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs14Scale(value: Long): Int {
        return if (value % 10 != 0.toLong()) 14 else if (value % 100 != 0.toLong()) 13 else if (value % 1000 != 0.toLong()) 12 else if (value % 10000 != 0.toLong()) 11 else if (value % 100000 != 0.toLong()) 10 else if (value % 1000000 != 0.toLong()) 9 else if (value % 10000000 != 0.toLong()) 8 else if (value % 100000000 != 0.toLong()) 7 else if (value % 1000000000 != 0.toLong()) 6 else if (value % 10000000000 != 0.toLong()) 5 else if (value % 100000000000 != 0.toLong()) 4 else if (value % 1000000000000 != 0.toLong()) 3 else if (value % 10000000000000 != 0.toLong()) 2 else if (value % 100000000000000 != 0.toLong()) 1 else 0
    }

    private fun getLenAs15Scale(value: Long): Int {
        // The largest divisor tested is 10^15: the value 10^15 itself yields 0, while 10^15 + 1
        // yields 15.
        return if (value % 10 != 0.toLong()) 15 else if (value % 100 != 0.toLong()) 14 else if (value % 1000 != 0.toLong()) 13 else if (value % 10000 != 0.toLong()) 12 else if (value % 100000 != 0.toLong()) 11 else if (value % 1000000 != 0.toLong()) 10 else if (value % 10000000 != 0.toLong()) 9 else if (value % 100000000 != 0.toLong()) 8 else if (value % 1000000000 != 0.toLong()) 7 else if (value % 10000000000 != 0.toLong()) 6 else if (value % 100000000000 != 0.toLong()) 5 else if (value % 1000000000000 != 0.toLong()) 4 else if (value % 10000000000000 != 0.toLong()) 3 else if (value % 100000000000000 != 0.toLong()) 2 else if (value % 1000000000000000 != 0.toLong()) 1 else 0
    }
}
