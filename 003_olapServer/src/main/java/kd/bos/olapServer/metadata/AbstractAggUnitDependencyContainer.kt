/*
 * Turns a member's aggregation unit into a flat list of factors by recursively expanding every
 * child that has its own aggregation unit. The result is cached in each IWrapAggUnit's
 * expandedExpression. Its expanding flag guards the recursion: if the flag is already set, the
 * member was reached again while it was still being expanded, and an error is raised. Subclasses
 * supply only getWrapAggUnit, the lookup from a member to its wrapped unit.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.tools.Res

/**
 * 多维聚合单元依赖的容器的抽象
 */
abstract class AbstractAggUnitDependencyContainer {
    /**
     * 通过维度成员获得聚合单元
     */
    abstract fun getWrapAggUnit(member: Member): IWrapAggUnit?

    /**
     * 通过维度成员得到表达式
     */
    fun getExpandedUnit(member: Member): MultiDimensionAggUnit {
        // A member with no wrapped unit cannot be expanded and fails here with a bare
        // RuntimeException.
        val dependencyAggregationBuilder = getWrapAggUnit(member) ?: throw RuntimeException()
        return dependencyAggregationBuilder.expandedExpression ?: run {
            // Set means this member is already on the current expansion path, so its aggregation
            // refers back to itself.
            if (dependencyAggregationBuilder.expanding) {
                throw Res.getRuntimeException(
                    Res.AbstractAggUnitDependencyContainer_1,
                    member.dimension.name,
                    member.name
                )
            }
            val list: MutableList<AggFactor> = ArrayList()

            dependencyAggregationBuilder.expanding = true
            try {
                for (child in dependencyAggregationBuilder.original.factors) {
                    // Children whose operator is marked no-consolidation add nothing to the
                    // parent.
                    if (child.operator.isNoConsolidation) continue
                    val childDependency = getWrapAggUnit(child.factor)

                    // 非聚合成员，视为常量
                    if (child.factor.storageType == MemberStorageTypes.Stored && childDependency == null) {
                        list.add(child)
                        continue
                    }
                    // Recursive call, and the child's result is cached, so a member shared by
                    // several parents is expanded only once.
                    val expandedExpression = getExpandedUnit(child.factor)
                    if (child.operator == AggOperators.PLUS) {
                        list.addAll(expandedExpression.factors)
                    } else {
                        // Any other operator negates the child's whole expansion: with A = B - C
                        // and C = D + E, A expands to B - D - E. Expanded factors may only be PLUS
                        // or SUBTRACT.
                        for (exp in expandedExpression.factors) {
                            val operators: AggOperators = when (exp.operator) {
                                AggOperators.PLUS -> AggOperators.SUBTRACT
                                AggOperators.SUBTRACT -> AggOperators.PLUS
                                else -> throw Res.getNotSupportedException(
                                    Res.MultiDimensionAggComputingUnitException_2,
                                    exp.operator.code
                                )
                            }
                            list.add(AggFactor(exp.xId, exp.factor, exp.id, operators))
                        }
                    }
                }
                MultiDimensionAggUnit(dependencyAggregationBuilder.original.target, list)
            } finally {
                dependencyAggregationBuilder.expanding = false
            }
        }.also {
            // Runs only after a fresh expansion succeeds, because also binds to the run block and
            // not to the whole elvis expression.
            dependencyAggregationBuilder.expandedExpression = it
        }
    }
}
