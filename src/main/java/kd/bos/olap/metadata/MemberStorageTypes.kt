/*
 * Member storage types, each with the text code that is read back into it.
 */
package kd.bos.olap.metadata

import kd.bos.olap.util.Res

/**
 * @brief 成员存储类型
 */
enum class MemberStorageTypes(val code: String?) {
    Stored(null),
    DynamicCalc("dynamicCalc"),
    DynamicCalcAndStored("dynamicCalcAndStored");
    companion object {
        fun codeToStorageType(code: String?): MemberStorageTypes {
            // A null or empty code means Stored, the other codes match case-insensitively, and any
            // other text throws.
            return if (code.isNullOrEmpty()) Stored
            else if (DynamicCalc.code.equals(code, true)) DynamicCalc
            else if (DynamicCalcAndStored.code.equals(code, true)) DynamicCalcAndStored
            else throw Res.getRuntimeException(Res.MemberStorageTypesException_1, code)
        }
    }
}
