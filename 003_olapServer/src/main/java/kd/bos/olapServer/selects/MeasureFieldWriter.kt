/*
 * Writes a measure field's current value into a JSON stream, choosing the generator call by the
 * value's runtime type. Null, numeric, boolean and string values map straight to JSON. Decimal6f
 * values are formatted into a StringBuilder that belongs to this writer and are emitted as a
 * numeric string. Any other type raises a runtime exception that carries the value's class and the
 * value.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonGenerator
import java.math.BigDecimal
import kd.bos.olapServer.tools.DecimalTools
import kd.bos.olapServer.tools.Res
import org.decimal4j.immutable.Decimal6f

class MeasureFieldWriter(override val field: IMeasureSelectField, private val jsonGen: JsonGenerator) : ISelectFieldWriter {
    private val sb = StringBuilder()

    override fun write() {
        val value = field.current

        when (value) {
            null -> jsonGen.writeNull()
            is Int -> jsonGen.writeNumber(value)
            is Long -> jsonGen.writeNumber(value)
            is Float -> jsonGen.writeNumber(value)
            is Double -> jsonGen.writeNumber(value)
            is Boolean -> jsonGen.writeBoolean(value)
            is BigDecimal -> jsonGen.writeNumber(value)
            is Decimal6f -> {
                val str = appendDecimal(value)
                // 额外创建一个字符串对象，有功能损耗， 待优化。
                jsonGen.writeNumber(str)
            }
            is String -> {
                jsonGen.writeString(value)
            }
            else -> {
                throw Res.getRuntimeException(Res.valuePairException_1, value::class.java, value)
            }
        }
    }

    /**
     * The buffer is cleared first so that text from the previous value is not carried into this
     * one.
     */
    private inline fun appendDecimal(v: Decimal6f): String {
        sb.setLength(0)
        DecimalTools.toString(v, sb)
        return sb.toString()
    }
}
