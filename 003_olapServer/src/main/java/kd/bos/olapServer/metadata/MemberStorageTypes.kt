/*
 * Enumerates how a member's value is kept: stored, computed on demand, or both. It also maps the
 * textual codes for these kinds back to enum values.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.Res

enum class MemberStorageTypes(val code:String?) {

    Stored(null),
    DynamicCalc("dynamicCalc"),
    DynamicCalcAndStored("dynamicCalcAndStored");

    fun isStored() = this == Stored || this == DynamicCalcAndStored
    fun isDynamicCalc() = this == DynamicCalc || this == DynamicCalcAndStored

    companion object{
        fun codeToStorageType(code:String?): MemberStorageTypes {
            // A null or empty code means Stored. Other codes match ignoring case, so "DYNAMICCALC"
            // gives DynamicCalc, and unknown codes throw.
            if (code == null || code.isEmpty()) return Stored
            return when {
                DynamicCalc.code.equals(code, true) -> DynamicCalc
                DynamicCalcAndStored.code.equals(code, true) -> DynamicCalcAndStored
                else -> throw Res.getRuntimeException(Res.MemberStorageTypesException_1, code)
            }
        }
    }

}
