/*
 * Pairs a cube member with an aggregation operator parsed from a one-character AggPair string.
 * Equality and hashing use only the member name and the operator, so xId and id never affect set
 * or map lookups.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.dataSources.AggPair
import kd.bos.olapServer.metadata.AbstractMetadata
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

class AggFactor constructor(xId: Int, val factor: Member, val id: String?, val operator: AggOperators) : AbstractMetadata(xId) {

    /**
     * Builds a factor with xId -1 and a null id.
     */
    constructor(factor: Member, operator: AggOperators) : this(-1, factor, null, operator)

    override fun toString(): String {
        return "${operator} ${factor.name}"
    }

    /**
     * Two factors with equal member names and operators are equal even if they come from different
     * member objects or carry different ids.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AggFactor) {
            return factor.name == other.factor.name
                    && operator == other.operator
        }
        return false
    }

    override fun hashCode(): Int {
        return factor.name.hashCode() * 31 + operator.hashCode()
    }

    companion object {
        /**
         * Returns null when the operator string is "~", so callers must handle a missing factor.
         * Any other unsupported operator throws.
         */
        fun createBasicAggFactor(source: AggPair, members: MemberCollection): AggFactor? {
            val _o = getBasicOperator(source.aggOprt)
            return when (_o != null) {
                true -> AggFactor(members[source.name], _o)
                else -> null
            }
        }

        /**
         * Unlike createBasicAggFactor, this accepts all four arithmetic operators and never
         * returns null.
         */
        fun createFrom(source: AggPair, members: MemberCollection): AggFactor {
            return AggFactor(members[source.name], getOperator(source.aggOprt))
        }

        private fun getOperator(str: String): AggOperators {
            // Empty or multi-character strings such as "++" are rejected before the first
            // character is read.
            if (str.length != 1)
                throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            return when (str[0]) {
                '+' -> AggOperators.PLUS
                '-' -> AggOperators.SUBTRACT
                '*' -> AggOperators.MULTIPLY
                '/' -> AggOperators.DIVIDE
                else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            }
        }

        /**
         * Allows only '+' and '-', and maps '~' to null. Any other single character, including
         * '*', throws with a different message resource than getOperator uses.
         */
        private fun getBasicOperator(str: String): AggOperators? {
            if (str.length != 1)
                throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            return when (str[0]) {
                '+' -> AggOperators.PLUS
                '-' -> AggOperators.SUBTRACT
                '~' -> null
                else -> throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_2, str)
            }
        }
    }
}
