/*
 * Checks a name against ordered rules: not blank, at most 50 characters, no whitespace, a letter
 * or digit first then only letters, digits, "_" or "-", and not a reserved word. The first failing
 * rule throws a RuntimeException with its localized message from Res; otherwise the result is
 * true.
 */
package kd.bos.olap.util

import java.util.regex.Pattern

/**
 * 字符串校验类。
 */
object StringValidator {
    /**
     * 校验字符串，校验不通过会抛出 RuntimeException 异常。
     *
     * @param str 校验对象。
     * @return 校验结果。
     */
    fun validate(str: String): Boolean {
        if (str.isBlank()) {
            throw Res.getRuntimeException(Res.stringValidatorException_1, str)
        }
        if (str.length > 50) {
            throw Res.getRuntimeException(Res.stringValidatorException_2, str)
        }
        if (blankRegex.matcher(str).find()) {
            throw Res.getRuntimeException(Res.stringValidatorException_3, str)
        }
        if (!validRegex.matcher(str).matches()) {
            throw Res.getRuntimeException(Res.stringValidatorException_4, str)
        }
        // The reserved-word match is case-sensitive, so "all" is rejected while "All" passes.
        val strTemp = str.trim()
        val valids: Array<String> = arrayOf("all", "null", "none")
        if (valids.contains(strTemp)) {
            throw Res.getRuntimeException(Res.stringValidatorException_5, strTemp)
        }
        return true
    }


    private val blankRegex = Pattern.compile("\\s+")
    private val validRegex = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_-]*$")
}
