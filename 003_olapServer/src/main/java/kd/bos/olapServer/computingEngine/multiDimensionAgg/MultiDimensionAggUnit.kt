/*
 * Represents one aggregation formula on a dimension: a target member and a list of signed factor
 * members. One create overload resolves a parsed AggExpression through the dimension's members
 * and, with dynamic calculation on, inlines the expanded factors of DynamicCalc members. The other
 * copies the factors of an AggLambdaBuilder with their ids and operators. add accepts only plus or
 * subtract factors, and check requires at least one factor.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.AbstractMetadata
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.tools.Res

/**
 * 多维度计算规则运算单元
 * */
class MultiDimensionAggUnit(xId: Int, target: Member, private val _factors: MutableList<AggFactor> = ArrayList()) :
    AbstractMetadata(xId) {

    val target: Member

    val factors: List<AggFactor>
        get() = _factors


    /**
     * Both secondary constructors use -1 as the id.
     */
    constructor(target: Member) : this(-1, target, ArrayList())

    constructor(target: Member, factors: MutableList<AggFactor>) : this(-1, target, factors)


    init {
        this.target = target
    }

    /**
     * Only PLUS and SUBTRACT are accepted. Factor lists passed to a constructor, as both create
     * overloads do, bypass this check.
     */
    fun add(elem: AggFactor) {
        if (elem.operator != AggOperators.PLUS && elem.operator != AggOperators.SUBTRACT) {
            throw Res.getRuntimeException(
                Res.MultiDimensionAggUnitException_1
            )
        }
        _factors.add(elem)
    }

    /**
     * Throws when the formula has no factors, such as when every right-hand item was dropped in
     * create.
     */
    fun check() {
        if (_factors.isEmpty()) {
            throw Res.getRuntimeException(Res.MultiDimensionAggUnitException_2)
        }
    }

    /**
     * For target A this gives "A = " followed by each factor's string form, separated by spaces.
     */
    override fun toString(): String {
        return "" + target.name + " = " + factors.joinToString(" ")
    }


    companion object {
        fun create(
            axisDimension: Dimension, source: AggExpression
        ): MultiDimensionAggUnit? {
            val members = axisDimension.members
            val leftMember = members[source.expressLeft]
            //如果是动态计算成员，则跳过此条公式
            if (dynamicCalcEnabled && leftMember.storageType.isDynamicCalc()) {
                return null
            }

            val aggFactors = ArrayList<AggFactor>()
            for (aggPair in source.expressRight) {
                val factorMember = members[aggPair.name]
                // Only the exact DynamicCalc storage type is inlined: its expanded factors replace
                // the member, with their signs flipped when it is subtracted, and none for '~', as
                // createBasicAggFactor drops it. Other types go through createBasicAggFactor.
                if (dynamicCalcEnabled && factorMember.storageType == MemberStorageTypes.DynamicCalc) {
                    val factorExpandedExp = factorMember.expandedExpression
                    if (aggPair.aggOprt == "-") {
                        factorExpandedExp.factors.mapTo(aggFactors) { AggFactor(it.xId, it.factor, it.id, AggOperators.SUBTRACT xor it.operator) }
                    } else if (aggPair.aggOprt != "~") aggFactors.addAll(factorExpandedExp.factors)
                } else {
                    val factor = AggFactor.createBasicAggFactor(aggPair, members)
                    if (factor != null) aggFactors.add(factor)
                }
            }

            // The factor list can be empty if every right-hand item was skipped; create does not
            // call check.
            return MultiDimensionAggUnit(leftMember, aggFactors)
        }


        /**
         * Names are resolved through the given member collection; the unit's id comes from the
         * lambda's x id, and each factor keeps its own x id, id and operator.
         */
        fun create(left: String, aggLambda: AggLambdaBuilder, members: MemberCollection): MultiDimensionAggUnit {
            val factors = aggLambda.factors
            val aggFactors = ArrayList<AggFactor>()
            for (factor in factors) {
                val aggFactor = AggFactor(factor.x.id, members[factor.name], factor.id, factor.aggOperator)
                aggFactors.add(aggFactor)
            }
            return MultiDimensionAggUnit(aggLambda.x.id, members[left], aggFactors)
        }

    }

}
