/*
 * Maps a row key of a multi-dimensional aggregation to the target cells it contributes to, and
 * gives the operator for each contribution. Each axis of the computing unit gets a MapTable. For
 * each member position of the axis dimension, the table lists the target rows that this source
 * member feeds. A builder turns a row key into an iterator that walks the cross product of these
 * lists like an odometer, writing each combination back into the row key's own array. Each builder
 * owns one reusable iterator, so an iterator is valid only until the same builder's next
 * createIterator call.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes

abstract class AbstractMultiDimensionAggMapper(unit: MultiDimensionAggComputingUnit, private val ruleMasker: AggShieldRuleMasker, isDynamicCalc: Boolean) {
    /**
     * One table per axis, in axis order; the builder's steps follow this order, so the last axis
     * varies fastest.
     */
    private val _mapTables = Array(unit.axes.size) { i -> MapTable(unit.axes[i], isDynamicCalc) }

    protected fun createMapRowIteratorBuilderCore(): IMapRowIteratorBuilder {
        // Each builder gets its own masker clone along with its own step state, so separate
        // builders share no iteration state.
        return MapRowIteratorBuilder(ruleMasker.clone())
    }

    interface IMapRowIterator: IIterator {
        val operator: AggOperators

        fun isStored(): Boolean
    }

    interface IMapRowIteratorBuilder {
        fun createIterator(rowKey: SimpleRowKey): IMapRowIterator
    }

    private inner class MapRowIteratorBuilder(private val ruleMasker: AggShieldRuleMasker): IMapRowIteratorBuilder {
        private val _seqItr = MapRowIterator(Array(_mapTables.size) { i -> Step(_mapTables[i].dimensionPosition) })
        private val _oneSeqItr = OneMapRowIterator()

        /**
         * Positions every step on the first map row of its dimension, overwriting rowKey.array in
         * place. Where the mask disallows aggregation on a dimension, that step keeps only a
         * stored first row, and if there is none the key maps to nothing.
         */
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val targetKeyArray = rowKey.array
            val aggRule = ruleMasker.getAggMask(rowKey)
            for (i in 0 until _mapTables.size) {
                val table = _mapTables[i]
                val dimensionPosition = table.dimensionPosition
                val memberPosition = targetKeyArray[dimensionPosition]
                // A member with no entry was mapped by no fixed member or unit, so the key cannot
                // be routed; the message gives the dimension and member position.
                val maps = table.mapToTarget[memberPosition] ?: throw RuntimeException("" + rowKey + " at "+ dimensionPosition +" value is " + memberPosition + " .")
                val step = _seqItr.steps[i]
                step.reset(maps, targetKeyArray)
                if (!aggRule[dimensionPosition] && step.shieldAgg()) {
                    return EmptyMapRowIterator
                }
            }
            val isStored = _seqItr.isStored()
            // When the all-first-rows combination is stored, the last step stays at index 0, so
            // the first next() moves past it and that combination is never yielded. Otherwise the
            // last step is rewound to -1, so next() yields that combination first.
            _seqItr.reset(targetKeyArray, !isStored)
            // With one row per step, a single next() settles the answer. A stored combination
            // wraps every step and gives EmptyMapRowIterator; otherwise the result is copied into
            // the lighter OneMapRowIterator.
            return if (_seqItr.onlyOneRow) if (_seqItr.next()) _oneSeqItr.reset(_seqItr.operator, isStored) else EmptyMapRowIterator else _seqItr
        }
    }

    private class MapRowIterator(val steps: Array<Step>): IMapRowIterator {
        private var target = intArrayOf()

        /**
         * Works backwards from the last step: a step that wraps carries into the previous one, and
         * the first step that advances without wrapping returns true. Example: two steps of 2 rows
         * starting at (0,-1) yield (0,0), (0,1), (1,0), (1,1) and then false.
         */
        override fun next(): Boolean {
            for (i in steps.size - 1 downTo 0) {
                if (!steps[i].addNext(target)) {
                    return true
                }
            }
            return false
        }
        override val operator: AggOperators
            get() {
                var result = AggOperators.PLUS
                for (i in 0 until steps.size) {
                    result = result xor steps[i].currentOperator
                }
                return result
            }

        val onlyOneRow: Boolean
            get() {
                for (i in 0 until steps.size) {
                    if (!steps[i].onlyOneRow) {
                        return false
                    }
                }
                return true
            }

        override fun isStored(): Boolean {
            for (i in 0 until steps.size) {
                if (!steps[i].isStored()) {
                    return false
                }
            }
            return true
        }

        /**
         * Only the last step is rewound; the others keep the index 0 that Step.reset gave them.
         */
        fun reset(targetKeyArray: IntArray, resetLastStep: Boolean): Unit {
            target = targetKeyArray
            if (resetLastStep) {
                steps[steps.size - 1].resetLastStep()
            }
        }
    }

    /**
     * Yields exactly one row after reset, then reports the end.
     */
    private class OneMapRowIterator: IMapRowIterator {
        private var _operator = AggOperators.PLUS
        private var _isStored = false
        private var _hasValue = false
        override val operator: AggOperators
            get() = _operator

        override fun isStored(): Boolean {
            return _isStored
        }

        override fun next(): Boolean {
            return if (_hasValue) {
                _hasValue = false
                true
            }else {
                false
            }
        }

        fun reset(opt: AggOperators, isStored: Boolean): IMapRowIterator {
            _hasValue = true
            _operator = opt
            _isStored = isStored
            return this
        }
    }

    /**
     * Shared result for keys with no targets: next() is always false, and reading operator or
     * isStored throws.
     */
    object EmptyMapRowIterator: IMapRowIterator {
        override val operator: AggOperators
            get() = throw NotSupportedException()

        override fun isStored(): Boolean {
            throw NotSupportedException()
        }

        override fun next(): Boolean = false
    }

    private class MapTable(axis: Axis, isDynamicCalc: Boolean) {
        private val dimension: Dimension = axis.dimension
        val dimensionPosition = axis.dimension.position
        /**
         * Indexed by member position; null means the member maps nowhere.
         */
        val mapToTarget = arrayOfNulls<Array<MapRow>>(axis.dimension.members.count)
        init {
            // Fixed members map onto themselves with PLUS and are flagged stored.
            for (fixedMember in axis.fixedMembers) {
                require(!dynamicCalcEnabled || fixedMember.storageType == MemberStorageTypes.Stored)
                val memberPosition = fixedMember.position
                add(mapToTarget, memberPosition, MapRow(memberPosition, AggOperators.PLUS, true))
            }
            for (unit in axis.units) {
                val targetPosition = unit.target.position
                // Each factor maps to its unit's target with the factor's operator and is left
                // unflagged. A member used in several units, or also fixed, gets one row per use,
                // in registration order.
                for (elem in unit.factors) {
                    require(!dynamicCalcEnabled || elem.factor.storageType == MemberStorageTypes.Stored)
                    add(mapToTarget, elem.factor.position, MapRow(targetPosition, elem.operator, false))
                }
                // With dynamic calculation, the target also maps onto itself as a stored row.
                if (isDynamicCalc) {
                    add(mapToTarget, targetPosition, MapRow(targetPosition, AggOperators.PLUS, true))
                }
            }
        }

        /**
         * Appends by copying the array, so row order is registration order and the first row is
         * the one a step starts from.
         */
        private fun add(receiver: Array<Array<MapRow>?>, memberPosition: Int, row: MapRow) {
            val list = receiver[memberPosition]
            if (list == null) {
                receiver[memberPosition] = arrayOf(row)
            } else {
                receiver[memberPosition] = list + row
            }
        }

        /**
         * Lists each mapped member with its rows: a stored row gets a "*" prefix, and a non-PLUS
         * operator is appended by its code.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("" + dimension.name + '[' + dimension.position + "]:")
            val members = dimension.members
            for ((index, mapRows) in mapToTarget.withIndex()) {
                if (mapRows != null) {
                    sb.append(" " + getMemberName(members[index]) + ":{")
                    sb.append(mapRows.joinToString { row ->
                        "" +
                                (if (row.isStored) "*" else "") +
                                "" +
                                getMemberName(members[row.memberPosition]) +
                                (if (row.operator == AggOperators.PLUS) "" else row.operator.code)
                    })
                    sb.append("}")
                }
            }
            return sb.toString()
        }

        private fun getMemberName(member: Member): String {
            return "" + member.name + '[' + member.position + ']'
        }
    }

    companion object {
        /**
         * Sentinel row at position -1, held by a step until its first reset.
         */
        private val emptyMapRow = MapRow(-1, AggOperators.PLUS, false)
        private val emptyMapRowArray = arrayOf<MapRow>()
    }

    private class MapRow(val memberPosition: Int, val operator: AggOperators, val isStored: Boolean)

    /**
     * A cursor over one dimension's map rows that writes the current row's member position into
     * the target key at dimensionPosition.
     */
    private class Step(val dimensionPosition: Int) {
        private var values = emptyMapRowArray
        private var currentIndex = -1
        private var currentMapRow = emptyMapRow
        /**
         * The number of rows the step may visit; shieldAgg can cut it to 1 or 0 while values keeps
         * every row.
         */
        private var size = 0

        val currentOperator get() = currentMapRow.operator

        fun isStored() = currentMapRow.isStored

        val onlyOneRow get() = values.size == 1

        /**
         * Needs a non-empty array, since the first row is applied to the target immediately.
         */
        fun reset(values: Array<MapRow>, target: IntArray) {
            val v = values[0]
            this.currentMapRow = v
            target[dimensionPosition] = v.memberPosition
            currentIndex = 0
            this.values = values
            this.size = values.size
        }

        fun resetLastStep() {
            currentIndex = -1
        }

        // Limits the step to its first row if that row is stored; true when nothing remains
        fun shieldAgg(): Boolean {
            return { size = if (values[0].isStored) 1 else 0 }().let { size == 0 }
        }

        /**
         * Returns true when the step wrapped back to its first row (a carry) and false when it
         * moved to a new row; the target is updated either way.
         */
        fun addNext(target: IntArray): Boolean {
            ++currentIndex
            return if (currentIndex >= size) {
                val v = values[0]
                target[dimensionPosition] = v.memberPosition
                currentMapRow = v
                currentIndex = 0
                true
            } else {
                val v = values[currentIndex]
                target[dimensionPosition] = v.memberPosition
                currentMapRow = v
                false
            }
        }
    }
}
