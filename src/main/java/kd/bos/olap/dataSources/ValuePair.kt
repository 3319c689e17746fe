package kd.bos.olap.dataSources

import java.math.BigDecimal
import java.text.DecimalFormat

import kd.bos.olap.util.Res

data class ValuePair(var initValue: Any?, var currentValue: Any?) {
    fun curVToPlainString(): String? {
        return toPlainString(currentValue)
    }

    fun initVToPlainString(): String? {
        return toPlainString(initValue)
    }

    companion object {
        /**
         * BigDecimal avoids exponent notation, so 1E+3 becomes "1000". Any type not listed throws.
         */
        internal fun toPlainString(value: Any?): String? {
            return if (value == null) null else {
                when (value) {
                    is Int -> value.toString()
                    is Long -> value.toString()
                    is Boolean -> value.toString()
                    is BigDecimal -> value.toPlainString()
                    is Double, is Float -> numberFormat.get().format(value)
                    else -> throw Res.getRuntimeException(Res.ArrayJsonWriterException_2, value.javaClass, value)
                }
            }
        }

        /**
         * 325 fraction digits covers the smallest double, whose 4.9E-324 has 324 digits after the
         * point. With grouping off, 1234567.0 prints as "1234567". The decimal separator follows
         * the default locale. DecimalFormat is not thread-safe, so each thread has its own.
         */
        private val numberFormat = ThreadLocal.withInitial {
            DecimalFormat().apply {
                maximumFractionDigits = 325
                isGroupingUsed = false
            }
        }
    }
}
