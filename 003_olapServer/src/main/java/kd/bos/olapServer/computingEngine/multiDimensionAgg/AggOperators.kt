/*
 * Lists the consolidation operators, each printed as its one-character code. xor combines two
 * signs like multiplying by ±1: PLUS with PLUS or SUBTRACT with SUBTRACT gives PLUS, mixed pairs
 * give SUBTRACT, and every other pair throws.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.tools.Res

enum class AggOperators private constructor(val code: Char) {
    PLUS('+'),
    SUBTRACT('-'),
    MULTIPLY('*'),
    DIVIDE('/'),
    NoConsolidationInCurrentDimension('~'),
    NoConsolidationInAnyDimension('^'),
    ERROR('E');
    /**
     * ERROR also counts as no consolidation.
     */
    val isNoConsolidation: Boolean
        get() = this == NoConsolidationInAnyDimension || this == NoConsolidationInCurrentDimension || this == ERROR

    override fun toString(): String {
        return code.toString()
    }

    infix fun xor(operator: AggOperators): AggOperators {
        if (this == PLUS) {
            if (operator == PLUS)
                return PLUS
            else if (operator == SUBTRACT)
                return SUBTRACT
        }
        else if (this == SUBTRACT) {
            if (operator == PLUS)
                return SUBTRACT
            else if (operator == SUBTRACT)
                return PLUS
        }

        throw Res.getNotSupportedException(Res.aggOperatorsException_1, this, operator)
    }

    /**
     * Only the two signs and NoConsolidationInCurrentDimension pass. MULTIPLY, DIVIDE, ERROR and
     * NoConsolidationInAnyDimension do not.
     */
    val isDynamicCalcSupportedType get() = this == PLUS || this == SUBTRACT || this == NoConsolidationInCurrentDimension
}
