/*
 * Reads rows from a character stream where each row is a top-level JSON array of scalars,
 * converting element i with a converter chosen from arrayTypes[i] and the client version. A caller
 * alternates next(), which moves the shared Jackson parser onto the first element of the next
 * array and caches its token, and read(), which consumes the rest of that row into a
 * caller-supplied array and checks the closing bracket. The converters hold no state and read the
 * parser's current token. Decimal and object numbers that Decimal6f cannot hold go through
 * BigDecimal with a range and scale check. Malformed rows, wrong element counts and type
 * mismatches surface as runtime exceptions built by Res.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.Reader
import java.math.BigDecimal
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils
import org.decimal4j.immutable.Decimal6f

/**
 * 通过流式方式解析json数组，从流中逐行取出数组元素
 * @param reader 要解析的流 该流为array的json字符串格式
 * @param arrayTypes array中元素的类型
 */
internal class ArrayJsonReader(private val arrayTypes: Array<OlapDataTypes>, reader: Reader, clientVersion: Int = 3) {

    /**
     * One parser serves the whole stream; next() and read() both advance it, so where one stops is
     * where the other starts.
     */
    private val parser = JsonHelper.defaultFactory.createParser(reader)
    /**
     * Converters are fixed per column at construction: version 1 keeps string columns as raw
     * strings, version 3 parses them into IntStringPair, and any other clientVersion makes the
     * constructor throw.
     */
    private val converters = Array(arrayTypes.size) {
        when (clientVersion){
            1 -> TypeConverter.getConverterV1(arrayTypes[it])
            3 ->  TypeConverter.getConverter(arrayTypes[it])
            else -> {
                throw RuntimeException();
            }
        }
    }

    /**
     * First element token of the current row as found by next(); null once the stream holds no
     * more rows, which makes read() return false.
     */
    private var currentToken: JsonToken? = null

    /**
     * 移动到下一行，并判断是否有下一行。
     */
    operator fun next(): Boolean {
        // Each next() must be followed by read(): otherwise the parser still sits inside the row,
        // moveToFirstElement meets a scalar before START_ARRAY and throws.
        currentToken = this.moveToFirstElement()
        return currentToken != null
    }

    /**
     * 读取当前行
     * @return 是否读取成功
     */
    fun read(values: Array<Any?>): Boolean {
        // The caller's array is overwritten slot by slot, so after an exception it may already
        // hold part of this row.
        require(values.size == arrayTypes.size)
        var token = currentToken
        if (token == null) return false
        for (i in 0 until arrayTypes.size) {
            // A non-scalar token here, usually END_ARRAY, means the row is too short, e.g. [1] for
            // two columns fails at i = 1.
            if (token == null || !token.isScalarValue) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_1, arrayTypes.size, i)
            }
            val converter = converters[i]
            // Only JSON null may fall outside a converter's accepted tokens; no converter accepts
            // VALUE_NULL, so a null element always stores null without calling convert.
            if (token.id() != converter.tokenId && !converter.isSupportToken(token)) {
                if (token == JsonToken.VALUE_NULL) values[i] = null
                else throw  Res.getRuntimeException(Res.ArrayJsonReaderException_3 , i, converter.typeName)
            } else
                try {
                    // convert reads the value at the parser's current position; any exception from
                    // it is rethrown with the column index and type name.
                    values[i] = converter.convert(parser)
                } catch (ex: Exception) {
                    throw  Res.getRuntimeException(Res.ArrayJsonReaderException_2, i, converter.typeName,  ex.message)
                }
            token = parser.nextToken()
        }
        // Leftover scalars mean the row is too long, e.g. [1,2,3] for two columns ends the loop on
        // VALUE_NUMBER_INT and throws.
        if (token == null || token != JsonToken.END_ARRAY) throw  Res.getRuntimeException(Res.ArrayJsonReaderException_4, arrayTypes.size)
        return true
    }

    /**
     * Returns null only when the stream ends cleanly between rows; a row must open with
     * START_ARRAY followed directly by a scalar, so an empty array, a nested array, a scalar
     * outside an array or a stream ending right after the bracket all throw.
     */
    private fun moveToFirstElement(): JsonToken? {
        var state = 0 // 0: not started, 1: started
        var token = parser.nextToken()
        while (token != null) {
            if (token == JsonToken.START_ARRAY && state == 0) {
                state = 1
                token = parser.nextToken()
            }
            else if (token.isScalarValue && state == 1) return token
            else throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
        }
        if (state == 0) return null
        else throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
    }

    /**
     * Each converter names a primary token id plus extra accepted tokens; read() calls convert
     * only when the current token matches one of them.
     */
    private abstract class TypeConverter {
        abstract val typeName: String
        abstract val tokenId: Int
        abstract fun isSupportToken(token: JsonToken): Boolean
        abstract fun convert(parser: JsonParser): Any?

        companion object {

            // These instances carry no state, so every reader and column shares them.
            private val decimalConverter = DecimalConverter()
            private val int32Converter = Int32Converter()
            private val objectConverter = ObjectConverter()
            private val stringConverterV1 = StringConverterV1()
            private val stringConverterV3 = StringConverterV3()

            fun getConverter(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.`object` -> objectConverter
                    OlapDataTypes.decimal -> decimalConverter
                    OlapDataTypes.int32 -> int32Converter
                    OlapDataTypes.string -> stringConverterV3
                    else -> throw NotSupportedException()
                }
            }

            fun getConverterV1(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.`object` -> objectConverter
                    OlapDataTypes.decimal -> decimalConverter
                    OlapDataTypes.int32 -> int32Converter
                    OlapDataTypes.string -> stringConverterV1
                    else -> throw NotSupportedException()
                }
            }

            internal fun convertToBigDecimal(str: String): BigDecimal {
                val dec = BigDecimal(str)
                checkInScope(dec)
                return dec
            }
        }
    }

    private class DecimalConverter : TypeConverter() {
        override val typeName = "decimal"
        override val tokenId = JsonToken.VALUE_NUMBER_FLOAT.id()

        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING

        /**
         * Floats, integers and strings all go through their text, so the JSON string "1.5" is
         * accepted as a decimal.
         */
        override fun convert(parser: JsonParser): Any? = Decimal6f.valueOf(parser.getValueAsString(null))
    }

    private class Int32Converter : TypeConverter() {
        override val typeName = "int32"
        override val tokenId = JsonToken.VALUE_NUMBER_INT.id()

        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_NUMBER_INT

        /**
         * Jackson's intValue fails for integers outside Int range, which read() reports as a
         * conversion error.
         */
        override fun convert(parser: JsonParser): Any? = parser.intValue
    }

    private class StringConverterV1 : TypeConverter() {
        override val typeName = "string"
        override val tokenId = JsonToken.VALUE_STRING.id()

        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_STRING

        override fun convert(parser: JsonParser): Any? = parser.valueAsString
    }

    private class StringConverterV3 : TypeConverter() {
        override val typeName = "string"
        override val tokenId = JsonToken.VALUE_STRING.id()

        /**
         * Integers are accepted as well, and convert returns them as Int rather than
         * IntStringPair.
         */
        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING

        override fun convert(parser: JsonParser): Any? {
            when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_INT -> return parser.intValue
                JsonToken.VALUE_STRING -> {
                    val str = parser.valueAsString
                    // E.g. "12:abc" yields IntStringPair(12, "abc").
                    return NumberStringParser.parse(str)
                }
                else ->  throw Res.getRuntimeException(Res.UnsupportedDataTypeException, parser.currentToken.asString());
            }
        }
    }

    private class ObjectConverter : TypeConverter() {
        override val typeName = "object"
        override val tokenId = JsonToken.VALUE_NUMBER_FLOAT.id()

        /**
         * Floats are primary, but integers, strings and booleans are accepted too, so such a
         * column holds mixed value types.
         */
        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING || token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE

        override fun convert(parser: JsonParser): Any? {
            when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_FLOAT -> {
                    val str = parser.getValueAsString(null)
                    try {
                        // The dot search starts at index 1 and E is matched case-insensitively
                        // from the dot. E.g. "1.5e3" has an exponent and goes to BigDecimal,
                        // "2.25" has 2 fraction digits and stays Decimal6f, "3.1415926" has 7 and
                        // becomes BigDecimal.
                        val posDot = str.indexOf(".", 1)
                        val posExp = str.indexOf("E", posDot, true)
                        if (posExp >= 0) return convertToBigDecimal(str)
                        val len = str.length - posDot - 1
                        return if (len <= 6) Decimal6f.valueOf(str)
                        else convertToBigDecimal(str)
                    } catch (ex: NumberFormatException) {
                        // A NumberFormatException from Decimal6f falls back to BigDecimal, which
                        // then applies the range and scale checks.
                        return convertToBigDecimal(str)
                    }
                }
                JsonToken.VALUE_NUMBER_INT -> {
                    val v = parser.longValue
                    // E.g. 3000000000 stays a Long while 42 becomes an Int; values beyond Long
                    // make longValue throw.
                    if (Int.MIN_VALUE > v || Int.MAX_VALUE < v) return v
                    else return v.toInt()
                }
                JsonToken.VALUE_STRING -> return parser.valueAsString
                JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> return parser.booleanValue
                else -> throw NotSupportedException()
            }
        }
    }

    private object NumberStringParser {
        fun parse(str: String): IntStringPair {
            // Digits before the first ':' form the int part and the rest is kept as text; an empty
            // string fails this require, and a non-digit before the colon or a missing colon
            // throws.
            require(str.isNotEmpty())
            var posColon = -1
            var intPart = 0
            for ((idx, ch) in str.withIndex()) {
                if (ch in '0'..'9') intPart = intPart * 10 + (ch - '0')
                else if (ch == ':') {
                    posColon = idx
                    break
                }
                else throw Res.getRuntimeException(Res.ArrayJsonReaderException_6, str)
            }
            if (posColon < 0) throw Res.getRuntimeException(Res.ArrayJsonReaderException_7, str)
            // Digits accumulate without an overflow check, and a long run can wrap intPart
            // negative, which this require rejects.
            require(intPart >= 0)
            // A trailing colon gives an empty suffix, e.g. "7:" becomes IntStringPair(7, ""); ":x"
            // gives int part 0.
            return if (posColon == str.length - 1) IntStringPair(intPart, "")
            else IntStringPair(intPart, str.substring(posColon + 1))
        }
    }

    companion object {

        /**
         * These Long bounds appear only in the range error message; the range test itself is
         * OperateUtils.isInScope.
         */
        val maxDecimal = java.math.BigDecimal(java.lang.Long.MAX_VALUE)
        val minDecimal = java.math.BigDecimal(java.lang.Long.MIN_VALUE)
        private const val maxScale = 15

        private fun checkInScope(value: java.math.BigDecimal) {
            if (!OperateUtils.isInScope(value)) throw Res.getNotSupportedException(Res.ArrayJsonReaderException_8, minDecimal, maxDecimal, value)
            // E.g. 0.1234567890123456 has scale 16 and is rejected, while scales up to 15 pass.
            if (value.scale() > maxScale) throw Res.getNotSupportedException(Res.ArrayJsonReaderException_9, maxScale, value)
        }
    }
}
