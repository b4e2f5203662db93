/*
 * Builds and holds the axes of a multi-dimension aggregation rule, at most one axis per cube
 * dimension, plus optional extra dimension filters. The companion factory walks the expression's
 * axes and resolves each one to a dimension. It then builds an Axis from that dimension's
 * aggregation units and fixed members. The axis is added when it has units; when it has only fixed
 * members, they become a DimensionFilter instead. getFactors and getTargets then walk the stored
 * axes in insertion order, giving each dimension's source members or target members.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.tools.Res

/**
 * 多維計算規則計算單元
 * */
class MultiDimensionAggComputingUnit(cube: Cube) {

    private val _axes: MutableList<Axis> = ArrayList()

    /**
     * One flag per cube dimension, indexed by Dimension.position; add sets it so that a second
     * axis on the same dimension is rejected.
     */
    private val mapArray = BooleanArray(cube.dimensions.count)

    /**
     * Stays null until the factory turns a fixed-member-only axis into a filter, so exFilters
     * returns null, not an empty list, when there are none.
     */
    private var _exFilters: MutableList<DimensionFilter>? = null

    val axes: List<Axis>
        get() = _axes


    /**
     * The flag is checked and set before the axis is appended, so a duplicate dimension throws
     * with that dimension's name and leaves the list unchanged.
     */
    fun add(axis: Axis) {
        val dimIndex = axis.dimension.position
        if (mapArray[dimIndex]) {
            throw Res.getRuntimeException(Res.MultiDimensionAggComputingUnitException_3, axis.dimension.name)
        }
        mapArray[dimIndex] = true
        _axes.add(axis)
    }

    /**
     * Throws when no axis was added, then runs each axis's own check in order.
     */
    fun check() {
        if (_axes.isEmpty()) {
            throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_4)
        }

        for (elem in _axes) {
            elem.check()
        }
    }


    /**
     * 计算取数目标成员迭代器
     * */
    fun getFactors(): Iterator<Pair<Dimension, List<Member>>> {
        return UnitIterator(axes)
    }


    /**
     * 计算要聚合的成员迭代器
     * */
    private class UnitIterator(
        data: List<Axis>
    ) : Iterator<Pair<Dimension, List<Member>>> {


        private val iterator = data.iterator()

        override operator fun hasNext(): Boolean {
            return iterator.hasNext()
        }

        /**
         * Fixed members are appended once per unit, inside the unit loop. For units u1 and u2 with
         * fixed member F, the list is [u1 factors…, F, u2 factors…, F]. An axis without units
         * yields an empty list.
         */
        override operator fun next(): Pair<Dimension, List<Member>> {
            val axis = iterator.next()
            val members: MutableList<Member> = ArrayList()
            for (unit in axis.units) {
                for (member in unit.factors) {
                    members.add(member.factor)
                }
                for (member in axis.fixedMembers) {
                    members.add(member)
                }
            }
            return axis.dimension to members
        }
    }


    /**
     * 计算目标成员迭代器
     * */
    fun getTargets(): Iterator<Pair<Dimension, List<Member>>> {
        // Unit targets come in order, followed by the fixed members once; targets A and B with
        // fixed F give [A, B, F].
        return axes.map { axis ->
            axis.dimension to (axis.units.map { it.target } + axis.fixedMembers).toList()
        }.iterator()
    }

    val exFilters: List<DimensionFilter>?
        get() = _exFilters


    companion object {
        fun getMultiAggComputingUnit(
            cube: Cube, item: MultiDimensionAggExpression, cmdMainDim: Dimension?, filterSet: HashSet<String>
        ): MultiDimensionAggComputingUnit {
            val multiAggComputingUnit = MultiDimensionAggComputingUnit(cube)
            for (aggAxis in item.axes) {
                // Uses the axis's own main dimension name when one is given, otherwise the
                // command's main dimension; throws when both are missing.
                val dimension =
                    if (!aggAxis.mainDimensionName.isNullOrEmpty()) cube.dimensions[aggAxis.mainDimensionName!!]
                    else cmdMainDim ?: throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_1)


                val axisMainDim = dimension
                val axisDimName = axisMainDim.name

                // filterSet holds names of dimensions already filtered by the caller or by earlier
                // axes. An axis on such a dimension throws, citing its first expression item or,
                // failing that, its first fixed member.
                if (filterSet.contains(axisDimName)) {
                    throw Res.getRuntimeException(
                        Res.CheckScopeAndExpress_1,
                        (aggAxis.expressionItems.firstOrNull() ?: aggAxis.fixedMembers.firstOrNull()).toString(),
                        axisDimName
                    )
                }


                if (aggAxis.expressionItems.isEmpty() && aggAxis.fixedMembers.isEmpty()) {
                    throw Res.getNotSupportedException(Res.AxisException_1)
                }

                val members = axisMainDim.members
                val axis = Axis(axisMainDim).apply {
                    for (expressionItem in aggAxis.expressionItems) {
                        val aggUnit = MultiDimensionAggUnit.create(axisMainDim, expressionItem)
                        // create returns null when the formula's left member is dynamically
                        // calculated, so that formula adds no unit.
                        if (aggUnit != null) add(aggUnit)
                    }
                }

                for (fixedMemberName in aggAxis.fixedMembers) {
                    val fixedMember = members[fixedMemberName]
                    // With dynamic calculation on, only Stored fixed members are kept.
                    if (dynamicCalcEnabled && fixedMember.storageType != MemberStorageTypes.Stored)
                        continue

                    axis.add(fixedMember)
                }

                // Axes that end up with no units are never added as axes.
                if (axis.units.isEmpty()) {
                    val fixedMembers = axis.fixedMembers
                    if (fixedMembers.isNotEmpty()) {
                        // HashSet.add returns false for a name already present, so a second filter
                        // on one dimension throws.
                        if (!filterSet.add(axisDimName)) throw Res.getRuntimeException(
                            Res.MultiDimensionAggComputingUnitException_3,
                            axisDimName
                        )
                        val filter = DimensionFilter(axisMainDim)
                        filter.members.addAll(axis.fixedMembers)
                        // Creates the filter list lazily on first use.
                        val list = multiAggComputingUnit._exFilters ?: let {
                            val arrayList = ArrayList<DimensionFilter>()
                            multiAggComputingUnit._exFilters = arrayList
                            arrayList
                        }
                        list.add(filter)
                    } else {
                        // When every unit and fixed member was skipped, a fresh empty unit is
                        // returned, dropping the axes and filters built for earlier axes.
                        return MultiDimensionAggComputingUnit(cube).also {
                            //convert null mult-dimension agg computing unit to empty mult-dimension agg computing unit
                        }
                    }
                } else {
                    multiAggComputingUnit.add(axis)
                }
            }

            // A unit holding only filters skips check, which would otherwise throw on zero axes;
            // an empty unit with no filters still fails check.
            if (multiAggComputingUnit.axes.isNotEmpty() || multiAggComputingUnit._exFilters == null) {
                multiAggComputingUnit.check()
            }

            return multiAggComputingUnit
        }
    }

}
