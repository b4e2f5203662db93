/*
 * Appends the current measure value as literal text to a StringBuilder the caller supplies, which
 * many writers can share. Null becomes null, Decimal6f is formatted by DecimalTools, strings are
 * wrapped in single quotes, and other values use toString().
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.tools.DecimalTools
import org.decimal4j.immutable.Decimal6f

internal class MeasureFieldWriterV1(override val field: IMeasureSelectField, val sb: StringBuilder) : ISelectFieldWriter {

    companion object {
        private val SINGLEQUOTE = "\'"
        private val DOUBLEQUOTE = "\""
        private val TRANSFERSINGLEQUOTE = "\\" + SINGLEQUOTE
        private val TRANSFERDOUBLEQUOTE = "\\" + DOUBLEQUOTE
        /**
         * Puts a backslash before every single and double quote, so it's becomes it\'s and the
         * text stays inside its single quotes.
         */
        private fun replaceQuotes(str: String): String {
            return str.replace(SINGLEQUOTE, TRANSFERSINGLEQUOTE).replace(DOUBLEQUOTE, TRANSFERDOUBLEQUOTE)
        }
    }

    override fun write() {
        val value: Any? = field.current
        if (value != null) {
            if (value is Decimal6f) {
                DecimalTools.toString(value, sb)
            } else if (value is String) {
                sb.append("'").append(replaceQuotes(value)).append("'")
            } else {
                sb.append(value.toString())
            }
        } else {
            sb.append("null")
        }
    }
}
