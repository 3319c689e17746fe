/*
 * Reads a stream of top-level JSON arrays, one row each, into caller-supplied value arrays whose
 * column types are fixed by arrayTypes. Construction picks one stateless converter per column,
 * with the string converter chosen by client version. next() moves the shared Jackson parser onto
 * the first element of the next row. read() then walks that row column by column, converting each
 * scalar, and checks that the row closes right after the last column. Call next() before each
 * read(); read() returns false when next() found no further row.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.Reader
import java.math.BigDecimal
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * clientVersion only changes how string columns are decoded: 1 returns the raw text, 3 also
 * accepts numbers and splits "n:text". Any other version throws while the converters are built.
 */
class ArrayJsonReader(private val arrayTypes: Array<OlapDataTypes>, reader: Reader, clientVersion: Int = 3) {
    private val parser: JsonParser = JsonHelper.defaultFactory.createParser(reader)

    private val converters: Array<TypeConverter> = Array(arrayTypes.size) {
        when (clientVersion) {
            1 -> TypeConverter.getConverterV1(arrayTypes[it])
            3 -> TypeConverter.getConverter(arrayTypes[it])
            else -> throw RuntimeException()
        }
    }

    /**
     * Holds the token on which the current row's first element sits, or null after input ends; set
     * only by next() and read by read().
     */
    private var _currentToken: JsonToken? = null

    fun next(): Boolean {
        _currentToken = moveToFirstElement()
        return _currentToken != null
    }

    /**
     * values must have one slot per column. For types [int32, string] under version 3, the row
     * [7,"3:ab"] fills values with 7 and IntStringPair(3,"ab"). A row with one element reaches
     * END_ARRAY at column 1 and fails the scalar check. A row with three elements leaves a scalar
     * where END_ARRAY is expected and throws exception 4.
     */
    fun read(values: Array<Any?>): Boolean {
        require(values.size == arrayTypes.size)
        var read = false
        var currentToken = _currentToken
        if (currentToken != null) {
            for (i in converters.indices) {
                if (currentToken == null || !currentToken.isScalarValue) {
                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_1, arrayTypes.size, i)
                }
                val converter = converters[i]
                // A token that neither matches exactly nor is accepted by the converter is
                // tolerated only as JSON null, which stores null; any other token throws.
                if (currentToken != converter.token && !converter.isSupportToken(currentToken)) {
                    if (currentToken != JsonToken.VALUE_NULL) {
                        throw Res.getRuntimeException(Res.ArrayJsonReaderException_3, i, converter.typeName)
                    }
                    values[i] = null
                } else {
                    try {
                        // The converter reads from the parser's current token, so the parser must
                        // not be advanced before this call.
                        values[i] = converter.convert(parser)
                    } catch (ex: Exception) {
                        throw Res.getRuntimeException(Res.ArrayJsonReaderException_2, i, converter.typeName, ex.message)
                    }
                }
                // Advances to the next column's token; after the last column this must be the
                // row's END_ARRAY.
                currentToken = parser.nextToken()
            }
            if (currentToken != null && currentToken == JsonToken.END_ARRAY) {
                read = true
            } else {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_4, arrayTypes.size)
            }
        }
        return read
    }

    // 跳过行起始的 START_ARRAY，返回该行第一个标量元素的 Token；输入结束时返回 null
    private fun moveToFirstElement(): JsonToken? {
        // match records whether the row's START_ARRAY was seen. A nested START_ARRAY, an empty row
        // "[]" or an object token all reach the throw, so rows cannot be wrapped in an outer
        // array.
        var nextToken: JsonToken? = parser.nextToken()
        var match = 0
        while (nextToken != null) {
            if (nextToken == JsonToken.START_ARRAY && match == 0) {
                match = 1
            } else {
                if (nextToken.isScalarValue && match == 1) {
                    return nextToken
                }
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
            }
            nextToken = parser.nextToken()
        }

        // End of input with no open array means there are no more rows; ending right after "[" is
        // an error.
        if (match == 0) {
            return null
        }
        throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
    }

    // 解析 "数字:字符串" 格式
    private object NumberStringParser {
        /**
         * "12:abc" gives (12, "abc"), "5:" gives (5, "") and ":x" gives (0, "x"). Only ASCII
         * digits may precede the first colon, and later colons stay in the text. An input without
         * a colon, including "", throws exception 7.
         */
        fun parse(str: String): IntStringPair {
            var number: Int = 0
            var colonIndex: Int = -1
            for ((i, char) in str.withIndex()) {
                if (char !in '0'..'9') {
                    if (char == ':') {
                        colonIndex = i
                        break
                    }

                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_6, str)
                }
                number = number * 10 + (char - '0')
            }
            if (colonIndex < 0) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_7, str)
            }
            // Throws if accumulating the digits wrapped to a negative Int.
            require(number >= 0)
            return if (colonIndex == str.length - 1) {
                IntStringPair(number, "")
            } else {
                IntStringPair(number, str.substring(colonIndex + 1))
            }
        }
    }

    // 不同json时、字符串转为原java类型的转换器
    private abstract class TypeConverter {
        companion object {
            fun getConverterV1(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.int32 -> Int32
                    OlapDataTypes.int64 -> Int64
                    OlapDataTypes.decimal -> Decimal
                    OlapDataTypes.string -> StringV1
                    OlapDataTypes.`object` -> Object
                    else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, type.toString())
                }
            }

            fun getConverter(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.int32 -> Int32
                    OlapDataTypes.int64 -> Int64
                    OlapDataTypes.decimal -> Decimal
                    OlapDataTypes.string -> StringV3
                    OlapDataTypes.`object` -> Object
                    else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, type.toString())
                }
            }

            /**
             * Converters keep no state, so one instance per kind is shared by all readers and
             * columns.
             */
            private val Decimal = DecimalConverter()
            private val Object = ObjectConverter()
            private val Int32 = Int32Converter()
            private val Int64 = Int64Converter()
            private val StringV1 = StringConverter()
            private val StringV3 = StringConverterV3()
        }

        abstract val typeName: String

        // 最精确匹配的json Token
        abstract val token: JsonToken

        // 是否支持该json Token，用于防止具体json格式的细微不同
        abstract fun isSupportToken(token: JsonToken): Boolean

        abstract fun convert(parser: JsonParser): Any?
    }

    private class DecimalConverter : TypeConverter() {
        override val typeName: String
            get() = "decimal"

        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_FLOAT

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT || token == JsonToken.VALUE_STRING
        }

        override fun convert(parser: JsonParser): Any? {
            // Empty text and "0" both give BigDecimal.ZERO. Any other text, such as "1.50", is
            // parsed as written, which keeps its scale. Non-numeric strings make BigDecimal throw,
            // and read() wraps that as exception 2.
            return parser.text?.let { if (it.isNotEmpty() && it != "0") BigDecimal(parser.text) else BigDecimal.ZERO }
        }
    }

    private class ObjectConverter : TypeConverter() {
        override val typeName: String
            get() = "object"

        /**
         * VALUE_NUMBER_FLOAT passes the exact-token check in read(), so floats are accepted even
         * though isSupportToken omits them.
         */
        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_FLOAT

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING
                    || token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE
        }

        /**
         * The result type follows the token: a Long for integers, a BigDecimal for floats, a
         * String for strings and a Boolean for true or false.
         */
        override fun convert(parser: JsonParser): Any? {
            return when (val token = parser.currentToken) {
                JsonToken.VALUE_NUMBER_INT -> parser.longValue
                JsonToken.VALUE_NUMBER_FLOAT -> BigDecimal(parser.text)
                JsonToken.VALUE_STRING -> parser.text
                JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> parser.booleanValue
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, token)
            }
        }
    }

    private class Int32Converter : TypeConverter() {
        override val typeName: String
            get() = "int32"

        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_INT

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT
        }

        override fun convert(parser: JsonParser): Any? {
            // Jackson's intValue throws when the number is outside the Int range; read() reports
            // that as exception 2.
            return parser.intValue
        }
    }

    private class Int64Converter : TypeConverter() {
        override val typeName: String
            get() = "int64"

        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_INT

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT
        }

        override fun convert(parser: JsonParser): Any {
            return parser.longValue
        }
    }

    private class StringConverterV3 : TypeConverter() {
        override val typeName: String
            get() = "string"

        override val token: JsonToken
            get() = JsonToken.VALUE_STRING

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING
        }

        override fun convert(parser: JsonParser): Any? {
            return when (val token = parser.currentToken) {
                // Under version 3 a numeric token in a string column yields an Int, not a String,
                // so consumers of a string column see Int or IntStringPair values.
                JsonToken.VALUE_NUMBER_INT -> parser.intValue
                JsonToken.VALUE_STRING -> NumberStringParser.parse(parser.text)
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, token)
            }
        }
    }

    private class StringConverter : TypeConverter() {
        override val typeName: String
            get() = "string"

        override val token: JsonToken
            get() = JsonToken.VALUE_STRING

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_STRING
        }

        override fun convert(parser: JsonParser): Any? {
            // Version 1 accepts only JSON strings here and returns the text unchanged.
            return parser.text
        }
    }

}
