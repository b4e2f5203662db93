/*
 * Writes a decimal's text without trailing fractional zeros, and drops the point too when nothing
 * remains after it; integers keep their zeros.
 */
package kd.bos.olapServer.tools

import org.decimal4j.api.Decimal

object DecimalTools {

    fun toString(value: Decimal<*>, appendable: Appendable) {
        val str = value.toString()
        var i = str.length - 1

        while (i >= 0) {
            when (str[i]) {
                '0' -> i--
                else -> {
                    var j = i
                    while (j >= 0 && str[j] != '.') {
                        j--
                    }

                    // Traces: "12.500" gives "12.5", "12.000" gives "12", and "100" has no point,
                    // so it is written whole.
                    if (j > 0) {
                        appendable.append(str, 0, if (j == i) i else i + 1)
                    } else {
                        appendable.append(str)
                    }

                    return
                }
            }
        }

        appendable.append(str)
    }
}
