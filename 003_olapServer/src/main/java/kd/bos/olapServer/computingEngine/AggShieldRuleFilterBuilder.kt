/*
 * Records, per dimension, which members the calculations touch and whether any of them carry
 * aggregation shield rules, then builds a StoredFilter and an AggShieldRuleMasker from that
 * record. Each scanFor* entry point sends members from computing units, filters or a saved member
 * into the ScanData slot for that member's dimension. The storedFilter and aggShieldRuleMasker
 * getters build their results once and cache them, so every scan must run before either getter is
 * first read; later scans do not change cached results. Both results share one cached array of the
 * dimension positions that have shield rules.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.collections.MutableBitSet
import kd.bos.olapServer.collections.NumberSetFilter
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.ContainerFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter

internal class AggShieldRuleFilterBuilder(cube: Cube) {
    /**
     * Scan state for one dimension: whether anything was scanned, which member positions count as
     * aggregated, whether a stored member was seen, and whether a seen member has a shield rule
     * masker.
     */
    private class ScanData(val dimension: Dimension) {
        private var _hasScanned: Boolean = false
        /**
         * 用于存放聚合运算计算的成员
         */
        private var _aggMembers: NumberSetFilter? = null
        private var _hasStoredMember: Boolean = false

        // 是否含有聚合分拆规则的成员
        private var _hasAggShieldRule: Boolean = false

        //---------------------------Agg Members------------------------------
        fun scanAggMembers(members: Iterable<Member>) {
            // Marks the dimension as scanned even when members is empty, so
            // tryCreateIsAggMemberFilter skips the calculated-member fallback for it.
            this._hasScanned = true
            val aggMembers = this._aggMembers
                    ?: let { NumberSetFilter(1024).also { this._aggMembers = it } }
            for (member in members) {
                aggMembers.add(member.position)
            }
            scanAggShieldRule(members)
        }

        private fun scanAggShieldRule(members: Iterable<Member>) {
            // The flag only moves from false to true; the loop stops at the first member with a
            // masker, and dimensions without any rule are never iterated.
            if (dynamicCalcEnabled && !this._hasAggShieldRule && this.dimension.hasAnyAggShieldRule) {
                for (member in members) {
                    if (member.aggShieldRuleMasker != null) {
                        this._hasAggShieldRule = true
                        break
                    }
                }
            }
        }

        private fun scanAggShieldRule(member: Member) {
            if (dynamicCalcEnabled && !this._hasAggShieldRule && member.aggShieldRuleMasker != null) {
                this._hasAggShieldRule = true
            }
        }

        //---------------------------Stored Members------------------------------
        fun scanStoredMembers(members: Iterable<Member>) {
            if (!this._hasStoredMember) {
                // An empty iterable leaves the flag false, and once true it stays true; this path
                // does not set _hasScanned.
                this._hasStoredMember = members.iterator().hasNext()
            }

            scanAggShieldRule(members)
        }

        //---------------------------Random Members------------------------------
        fun scanMember(member: Member) {
            //成员是否属于聚合成员
            fun isAggMember(): Boolean {
                // With no set yet, or the position absent, the member counts as non-aggregated.
                val ignoreScreenRule = this._aggMembers?.get(member.position) ?: false
                return ignoreScreenRule
            }

            // 已记录为聚合成员的成员无需再次扫描
            if (isAggMember())
                // Returning early keeps an aggregated member from also setting _hasStoredMember;
                // _hasScanned is already true because adding it set the flag.
                return

            this._hasScanned = true

            if (dynamicCalcEnabled) {
                // With dynamic calculation off, every member takes the stored path, whatever its
                // storage type.
                if (!member.storageType.isStored()) { //非存储成员按聚合成员处理
                    scanAggMember(member)
                    return
                }
            }

            scanStoredMember(member)
        }

        private fun scanAggMember(member: Member) {
            val aggMembers = this._aggMembers ?: let { NumberSetFilter(1024).also { this._aggMembers = it } }
            aggMembers.add(member.position)
            scanAggShieldRule(member)
        }

        private fun scanStoredMember(member: Member) {
            this._hasStoredMember = true
            scanAggShieldRule(member)
        }

        //---------------------------------Return Data-----------------------------------
        fun tryCreateIsAggMemberFilter(): kotlin.Pair<Boolean, INumberSetFilter?> {
            // Example: positions {3, 7} aggregated plus a stored member gives (false, whitelist of
            // {3, 7}); aggregated only gives (true, null); no aggregated members gives (false,
            // null). An unscanned dimension gives its calculated-member filter when dynamic
            // calculation is on and it has calculated members.
            return if (this._hasScanned) {
                if (this._aggMembers?.isEmpty() == false) {
                    if (this._hasStoredMember)
                        false to this._aggMembers!!.whiteListFilter
                    else
                        true to null
                } else {
                    false to null
                }
            } else {
                if (dynamicCalcEnabled && this.dimension.hasSomeCalculatedMember) {
                    false to this.dimension.isCalculatedMemberFilter()
                } else {
                    false to null
                }
            }
        }

        /**
         * Unscanned dimensions fall back to the dimension-level flag, so they are treated as
         * possibly ruled.
         */
        val hasAggShieldRule: Boolean
            get() =
                if (!dynamicCalcEnabled)
                    false
                else if (this._hasScanned)
                    this._hasAggShieldRule
                else this.dimension.hasAnyAggShieldRule
    }

    private val dimensions = cube.dimensions

    /**
     * Lookups index this array by dimension.position, which relies on each dimension's position
     * equal to its index i here.
     */
    private val _data = Array(dimensions.count) { i -> ScanData(dimensions.get(i)) }
    private var _storedFilter: StoredFilter? = null
    private var _hasSomeAggShieldRuleDimensions: IntArray? = null
    private var _masker: AggShieldRuleMasker? = null

    private fun scanUnit(unit: MultiDimensionAggComputingUnit, isDynamicCalc: Boolean) {
        for (axis in unit.axes) {
            // Unit targets count as aggregated and fixed members as stored; in dynamic calculation
            // the factor members also count as stored.
            val dimData = this._data[axis.dimension.position]
            dimData.scanAggMembers(axis.units.map { it.target })
            dimData.scanStoredMembers(axis.fixedMembers)
            if (isDynamicCalc) {
                val factors = axis.units.flatMap { it.factors.map { f -> f.factor } }
                dimData.scanStoredMembers(factors)
            }
        }
    }

    private fun scanUnit(unit: IComputingUnit) {
        val target = unit.target
        for (i in 0 until target.count) {
            val member = target.get(i)
            // A negative entry means the target does not fix this dimension, so nothing is scanned
            // for it.
            if (member < 0)
                continue

            val dimData = this._data[i]
            // The target's entry i is a member index within the dimension at position i.
            dimData.scanMember(dimData.dimension.members[member])
        }
    }

    private fun scanFilter(filter: Filter?) {
        if (filter == null)
            return
        scanFilterCore(filter)
    }

    private fun scanFilterCore(filter: Filter) {
        when (filter) {
            is ContainerFilter -> {
                // Nested containers are walked depth first, so every dimension filter at any depth
                // gets scanned.
                if (filter.hasChildren) {
                    val iterator = filter.children
                    while (iterator.hasNext()) {
                        val child = iterator.next()
                        scanFilterCore(child)
                    }
                }
            }
            is DimensionFilter -> {
                val dimData = this._data[filter.dimension.position]
                for (member in filter.members) {
                    dimData.scanMember(member)
                }
            }
            else -> {
                // Only container and dimension filters are handled; any other filter type stops
                // the build with an exception.
                throw NotSupportedException("" + filter + " is not supported ")
            }
        }
    }

    /**
     * Built once: init marks dimensions whose scanned members are all aggregated, and each pair
     * adds a per-dimension member filter.
     */
    val storedFilter: StoredFilter get() {
        var result = this._storedFilter
        if (result == null) {
            val isAggFilters = ArrayList<StoredFilter.IsAggMemberFilterPair>()
            val init = MutableBitSet.create(this.dimensions.count)

            for (dimData in _data) {
                val dimPosition = dimData.dimension.position
                val (initValue, aggMemberFilter) = dimData.tryCreateIsAggMemberFilter()
                if (initValue)
                    init.setTrue(dimPosition)

                if (aggMemberFilter != null) {
                    isAggFilters.add(StoredFilter.IsAggMemberFilterPair(dimPosition, aggMemberFilter))
                }
            }

            result = StoredFilter(this.dimensions, init, isAggFilters.toTypedArray(), this.getHasSomeAggShieldRuleDimensions())
            this._storedFilter = result
        }

        return result
    }

    private fun scanFilter(filters: DimensionFilterCollection) {
        if (filters.isNotEmpty()) {
            for (item in filters) {
                val dimData = this._data[item.dimension.position]
                for (member in item.members) {
                    dimData.scanMember(member)
                }
            }
        }
    }

    /**
     * Cached, so storedFilter and aggShieldRuleMasker receive the same array of ruled dimension
     * positions.
     */
    private fun getHasSomeAggShieldRuleDimensions(): IntArray {
        var result = this._hasSomeAggShieldRuleDimensions
        if (result == null) {
            val list = ArrayList<Int>()
            for (dimData in this._data) {
                if (dimData.hasAggShieldRule)
                    list.add(dimData.dimension.position)
            }

            result = list.toIntArray()
            this._hasSomeAggShieldRuleDimensions = result
        }

        return result
    }

    val aggShieldRuleMasker: AggShieldRuleMasker get() {
        var result = this._masker
        if (result == null) {
            result = AggShieldRuleMasker(this.dimensions, getHasSomeAggShieldRuleDimensions())
            this._masker = result
        }

        return result
    }

    //--------------------------------Dynamic Calc--------------------------------
    fun scanForDynamicCalc(unit: MultiDimensionAggComputingUnit, filter: Filter?) {
        // Passing true makes the factor members of each axis count as stored members.
        scanUnit(unit, true)
        scanFilter(filter)
    }

    //--------------------------------Multi Dimension Agg--------------------------------
    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit, filter: Filter?) {
        scanUnit(unit, false)
        scanFilter(filter)
    }

    //--------------------------------Full computing--------------------------------
    fun scanForFullComputing(unit: IComputingUnit, filter: DimensionFilterCollection) {
        scanUnit(unit)
        scanFilter(filter)
    }

    //--------------------------------Lambda--------------------------------
    fun scanForLambda(units: Iterable<IComputingUnit>, filter: DimensionFilterCollection) {
        // All units are scanned before the shared filter, and the filter is scanned only once.
        for (unit in units) {
            this.scanUnit(unit)
        }

        this.scanFilter(filter)
    }

    //--------------------------------Save--------------------------------
    fun scanForSave(dimension: Dimension, fixMember: Member) {
        // A save scans a single fixed member of one dimension through the random-member path.
        val dimData = this._data[dimension.position]
        dimData.scanMember(fixMember)
    }
}
