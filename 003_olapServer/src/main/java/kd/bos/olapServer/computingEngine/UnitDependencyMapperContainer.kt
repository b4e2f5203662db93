/*
 * Registers computing units, each with a target key and factor keys. It rejects any unit whose
 * scope collides with units mapped earlier. It indexes the rest so mappers can find the units that
 * depend on a row key, or the unit registered for a target. mapping runs checkUnit first. A unit
 * whose target and factors all fall on one single dimension goes to the simple container, every
 * other unit to the complex one, and each carries its position in units as its sequence number.
 * Each container keeps factor and target lookup tables that its mappers read, and each mapper
 * clears and refills one result buffer per query.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.collections.SingleIterator
import kd.bos.olapServer.collections.toReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res

//根据分析表达式生成的计算单元
class UnitDependencyMapperContainer(private val filter: DimensionFilterCollection? = null) {

    /**
     * Registration order defines each unit's sequence number. Index i here lines up with
     * _targetFilter[i], because checkUnit appends exactly one target for every unit that passes.
     */
    private val units = ArrayList<IComputingUnit>()//所有单元

    /**
     * Only the complex container gets the filter; its mapper uses it to prune extra matches.
     */
    private val _complexUnits = ComplexUnitContainer(filter)
    private val _simpleUnits = SimpleUnitContainer()

    /**
     * 复杂单元容器
     */
    val complexUnits: UnitContainer get() = _complexUnits

    /**
     * 单维度单元容器
     */
    val simpleUnits: UnitContainer get() = _simpleUnits

    /**
     * Every factor scope seen so far, paired with the index in units of the unit that owns it.
     */
    private val _factorFilter = mutableListOf<Pair<IDimensionFilterCollection, Int>>()
    /**
     * Filtered target scope of every accepted unit.
     */
    private val _targetFilter = mutableListOf<IDimensionFilterCollection>()

    /**
     * checkUnit must run first: it throws before units or either container is touched, so a
     * rejected unit never reaches the lookup tables. unitSequence is read before units.add, so it
     * equals the unit's index for get and indexOf.
     */
    fun mapping(unit: IComputingUnit) {
        checkUnit(unit)
        val unitSequence = units.size
        // -1 sends the unit to the complex container; any other value is the single dimension
        // shared by its target and factors.
        val dimensionIndex = isSimpleUnit(unit)
        if (dimensionIndex >= 0) {
            _simpleUnits.mapping(unit, unitSequence, dimensionIndex)
        } else {
            _complexUnits.mapping(unit, unitSequence)
        }
        units.add(unit)
    }

    //判断是否有非法单元——简单地以Target和Factor的范围来进行判断，
    //会有误判断的情况，造了一些无效的单元，但结果正确
    private fun checkUnit(unit: IComputingUnit) {
        val target = unit.target
        // A null or empty filter leaves the target as is. Otherwise only the part of the target
        // inside the filter counts, so units whose targets differ only outside the filter do not
        // clash.
        val curRealTarget = if (filter != null && !filter.isEmpty()) {
            filter and target
        } else {
            target
        }
        //target + filter， "|1||4|" & "|1|3||" = ""
        for (i in _targetFilter.indices) {
            val addedTarget = _targetFilter[i]
            if (!(addedTarget and curRealTarget).isEmptyScope) {
                throw Res.getRuntimeException(
                    Res.UnitDependencyMapperContainerException_2, unit, units[i]
                )
            }
        }
        // A new target may not overlap any earlier factor either. Together with the target check
        // inside the factor loop, a target/factor overlap between two units is caught whichever
        // unit is mapped first.
        for (i in _factorFilter.indices) {
            val addedFactor = _factorFilter[i].first
            if (!(addedFactor and curRealTarget).isEmptyScope) {
                throw Res.getRuntimeException(
                    Res.UnitDependencyMapperContainerException_1, unit, units[_factorFilter[i].second], addedFactor
                )
            }
        }
        for (factor in unit.factors) {
            val data = factor.data
            // A factor may overlap its own unit's target only when it equals the unfiltered target
            // exactly and the unit is an ExpressionComputingUnit. Otherwise it fails with _4 or
            // _5.
            if (!(curRealTarget and data).isEmptyScope) {
                if (data != target) {
                    throw Res.getRuntimeException(
                        Res.UnitDependencyMapperContainerException_4, unit, data
                    )
                }
                if (unit !is ExpressionComputingUnit) {
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_5, unit)
                }
            }
            // Checked against earlier targets only; the unit's own target is not in _targetFilter
            // yet, and its overlap is handled just above.
            for (i in _targetFilter.indices) {
                val addedTarget = _targetFilter[i]
                if (!(addedTarget and data).isEmptyScope) {
                    throw Res.getRuntimeException(
                        Res.UnitDependencyMapperContainerException_1, units[i], unit, data
                    )
                }
            }
            // units.size is the index this unit will get once mapping adds it. The
            // UnitDependencyMapperContainerException_1 check above uses it to name the factor's owner.
            _factorFilter.add(Pair(data, units.size))
        }
        // Added after the factor loop, so its index matches the unit's index in units once mapping
        // stores it.
        _targetFilter.add(curRealTarget)

    }

    /**
     * Returns a dimension index only when the target has overrideCount 1 and every factor has
     * overrideCount 1 with a non-negative entry at that same index; otherwise -1. Example: a
     * target set at dimension 2 with factors set at dimension 2 gives 2, while one factor set at
     * dimension 0 instead gives -1. A unit with no factors is judged on its target alone.
     */
    private fun isSimpleUnit(unit: IComputingUnit): Int {
        val target = unit.target
        if (target.overrideCount != 1) {
            return -1
        }
        var dimensionIndex = -1
        // The first non-negative entry is taken as the dimension. The require fails if
        // overrideCount is 1 yet no entry is non-negative.
        for (i in 0 until target.count) {
            if (target[i] >= 0) {
                dimensionIndex = i
                break
            }
        }
        require(dimensionIndex >= 0)
        for (factor in unit.factors) {
            if (factor.data.overrideCount != 1 || factor.data[dimensionIndex] < 0) {
                return -1
            }
        }
        return dimensionIndex
    }

    //根据序号得到此Mapper中的计算单元
    operator fun get(index: Int): IComputingUnit {
        return units[index]
    }

    //根据计算单元得到单元在此Mapper中的序号
    fun indexOf(unit: IComputingUnit): Int {
        // Uses equals on the list; returns -1 when the unit was never mapped.
        return units.indexOf(unit)
    }


    val count: Int get() = units.size

    /**
     * Base for the query objects built by createMapper. Each keeps one result buffer that
     * resetResult clears and addAll refills per query.
     */
    abstract class Mapper {
        private val resultCache = ArrayList<FactorUnit>()

        protected fun resetResult() {
            resultCache.clear()
        }

        protected fun addAll(items: Array<FactorUnit>) {
            // A single item goes in with add, skipping the bulk path; an empty array adds nothing.
            if (items.size == 1) {
                resultCache.add(items[0]);
            } else {
                resultCache.addAll(items)
            }
        }

        protected fun addAll(items: List<FactorUnit>) {
            if (items.size == 1) {
                resultCache.add(items[0]);
            } else {
                resultCache.addAll(items)
            }
        }

        protected fun getResultAsList(): MutableList<FactorUnit> {
            // Returns the buffer itself, not a copy, so the next resetResult clears what the
            // caller holds.
            return resultCache
        }

        protected fun getResult(): IReferenceIterator<FactorUnit> {
            return resultCache.toReferenceIterator()
        }

        abstract fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit>
        abstract fun findUnitByTarget(target: IDimensionKeys): FactorUnit
    }

    /**
     * Keeps units in mapping order for iteration and indexed access. Subclasses index a unit in
     * their own tables and then call super.mapping.
     */
    abstract class UnitContainer : Iterable<IComputingUnit> {
        private val units = mutableListOf<IComputingUnit>()

        override fun iterator(): Iterator<IComputingUnit> {
            return units.iterator()
        }

        protected open fun mapping(unit: IComputingUnit) {
            units.add(unit)
        }

        abstract fun createMapper(): Mapper

        val count: Int get() = units.size

        operator fun get(index: Int): IComputingUnit {
            return units[index]
        }
    }

    /**
     * Indexes single-dimension units by member: for each dimension, a list whose slot m holds the
     * factor units, or target units, with member m there.
     */
    private class SimpleUnitContainer : UnitContainer() {
        private val _factorMaps = SimpleUnitCollection()
        private val _targetMaps = SimpleUnitCollection()

        /**
         * The require calls restate what isSimpleUnit checked. The target is wrapped in a Factor
         * so findUnitByTarget returns the same FactorUnit type as dependency queries.
         */
        fun mapping(unit: IComputingUnit, unitSequence: Int, dimensionIndex: Int) {
            val factorMap = _factorMaps.getOrCreateDimensionList(dimensionIndex)
            for (factor in unit.factors) {
                val data = factor.data
                require(data.overrideCount == 1)
                val memberIndex = data[dimensionIndex]
                require(memberIndex >= 0)
                val factorUnitList = _factorMaps.getOrCreateMemberList(factorMap, memberIndex)
                val newItem = FactorUnit(factor, unit, unitSequence)
                factorUnitList.add(newItem)
            }
            val target = unit.target
            require(target.overrideCount == 1)
            val targetIndex = target[dimensionIndex]
            require(targetIndex >= 0)
            val targetMap = _targetMaps.getOrCreateDimensionList(dimensionIndex)
            val targetList = _targetMaps.getOrCreateMemberList(targetMap, targetIndex)
            targetList.add(FactorUnit(Factor(target, 0), unit, unitSequence))
            super.mapping(unit)
        }

        override fun createMapper(): Mapper {
            // Falls back to SimpleMapper, which reads _factorMaps live, whenever the single-array
            // form does not fit.
            return tryGetVerySimpleMapper() ?: SimpleMapper()
        }

        /**
         * Applies only when all factors fall on one dimension and no member has more than one
         * factor unit. The array is copied now, so units mapped after this call are not seen by
         * that mapper. Example: members 0 and 2 each read by one unit give [fu0, null, fu2].
         */
        private fun tryGetVerySimpleMapper(): VerySimpleMapper? {
            if (_factorMaps.size == 1) {
                val pair = _factorMaps[0]
                val dimensionIndex = pair.first
                val list = pair.second
                if (list.all { it == null || it.size <= 1 }) {
                    val resultArray = Array(list.size) {
                        val item = list[it]
                        if (item == null || item.isEmpty()) null else item[0]
                    }
                    return VerySimpleMapper(dimensionIndex, resultArray)
                }
            }
            return null
        }

        private abstract inner class AbstractSimpleMapper : Mapper() {
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                // Dimensions are tried in ascending order, and the first registered target unit at
                // the key's member wins. A member past the end of the list counts as absent.
                for ((dimensionIndex, map) in _targetMaps) {
                    val memberIndex = target[dimensionIndex]
                    val factorUnitList = if (memberIndex < map.size) map[memberIndex] else null
                    if (factorUnitList != null && factorUnitList.isNotEmpty()) {
                        return factorUnitList[0]
                    }
                }
                throw Res.getRuntimeException(
                    Res.UnitDependencyMapperContainerException_3, target
                )
            }
        }

        private inner class SimpleMapper : AbstractSimpleMapper() {
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                resetResult()
                // Gathers factor units from every indexed dimension. Example: a rowKey with member
                // 2 at dimension 0 and member 7 at dimension 1 collects slot 2 of dimension 0 and
                // slot 7 of dimension 1.
                for ((dimensionIndex, map) in _factorMaps) {
                    val memberIndex = rowKey[dimensionIndex]
                    val factorUnitList = if (memberIndex < map.size) map[memberIndex] else null
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                    }
                }
                return getResult()
            }
        }

        private inner class VerySimpleMapper(
            private val dimensionIndex: Int, private val map: Array<FactorUnit?>
        ) : AbstractSimpleMapper() {

            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val memberIndex = rowKey[dimensionIndex]
                val factorUnit = if (memberIndex < map.size) map[memberIndex] else null
                if (factorUnit != null) {
                    //有且仅有一个结果
                    return SingleIterator(factorUnit)
                }
                // This mapper never fills the buffer, so nothing is added here.
                return getResult()
            }
        }

    }

    /**
     * Kept sorted by dimension index. Each entry's list is indexed by member, with null slots for
     * members that have no units.
     */
    private class SimpleUnitCollection : ArrayList<Pair<Int, MutableList<MutableList<FactorUnit>?>>>() {

        fun getOrCreateDimensionList(dimensionIndex: Int): MutableList<MutableList<FactorUnit>?> {
            val size = this.size
            //按维度序号升序插入
            var insertIndex = size
            // The linear scan stops at the first larger index, so new dimensions keep the order.
            // Example: existing [1, 4] and a request for 3 inserts at position 1, giving [1, 3,
            // 4].
            for (i in 0 until size) {
                val item = get(i)
                if (item.first == dimensionIndex) {
                    return item.second
                }
                if (item.first > dimensionIndex) {
                    insertIndex = i
                    break
                }
            }
            val newItem = Pair(dimensionIndex, arrayListOf<MutableList<FactorUnit>?>())
            add(insertIndex, newItem)
            return newItem.second
        }

        fun getOrCreateMemberList(
            source: MutableList<MutableList<FactorUnit>?>, memberIndex: Int
        ): MutableList<FactorUnit> {
            // Pads with nulls up to memberIndex, then fills the slot. Example: size 2 and
            // memberIndex 5 adds four nulls, so slot 5 exists and gets a new list.
            if (memberIndex >= source.size) {
                repeat(memberIndex - source.size + 1) {
                    source.add(null)
                }
            }
            return source[memberIndex] ?: arrayListOf<FactorUnit>().apply {
                source[memberIndex] = this
            }
        }
    }

    /**
     * Groups entries first by the dimension group a key yields, then by the key built from its
     * members in that group.
     */
    private class ComplexUnitCollection : HashMap<OverrideDimensionGroup, HashMap<IntArrayKey, Array<FactorUnit>>>() {

        fun getOrCreateMap(dIndexes: OverrideDimensionGroup): HashMap<IntArrayKey, Array<FactorUnit>> {
            return get(dIndexes) ?: HashMap<IntArrayKey, Array<FactorUnit>>().apply {
                put(dIndexes, this)
            }
        }

        fun addToList(mIndexes: IntArrayKey, map: HashMap<IntArrayKey, Array<FactorUnit>>, newItem: FactorUnit) {
            val value = map[mIndexes]
            if (value == null) {
                map[mIndexes] = arrayOf(newItem)
            } else {
                // value + newItem builds a new array each time, which replaces the stored one.
                map[mIndexes] = value + newItem
            }
        }
    }

    /**
     * Indexes every unit that isSimpleUnit rejects, by dimension group and member key.
     */
    private class ComplexUnitContainer(private val filter: DimensionFilterCollection?) : UnitContainer() {
        private val _factorMaps = ComplexUnitCollection()
        private val _targetMaps = ComplexUnitCollection()

        fun mapping(unit: IComputingUnit, unitSequence: Int) {
            for (factor in unit.factors) {
                val data = factor.data
                val dimensionIndexKey = data.createOverrideDimensionGroup()
                val factorMap = _factorMaps.getOrCreateMap(dimensionIndexKey)
                // The stored key has to equal what the mapper assembles from a row: the row's
                // members on the group's dimensions, with count set to the group's overrideCount.
                val mIndexes = IntArrayKey.create(data, dimensionIndexKey)
                val newItem = FactorUnit(factor, unit, unitSequence)
                _factorMaps.addToList(mIndexes, factorMap, newItem)
            }
            val target = unit.target
            val targetKey = target.createOverrideDimensionGroup()
            val targetMap = _targetMaps.getOrCreateMap(targetKey)
            val key = IntArrayKey.create(target, targetKey)
            val newItem = FactorUnit(Factor(target, 0), unit, unitSequence)
            _targetMaps.addToList(key, targetMap, newItem)
            super.mapping(unit)
        }

        override fun createMapper(): Mapper {
            return ComplexMapper()
        }

        private inner class ComplexMapper : Mapper() {
            /**
             * One key object is mutated and reused for every lookup; it only probes the maps and
             * is never stored. Its array is sized from the first key passed in.
             */
            private var overrideKeyCache: IntArrayKey? = null

            private fun getIntArrayKey(rowKey: IDimensionKeys): IntArrayKey {
                return overrideKeyCache ?: IntArrayKey(IntArray(rowKey.count), rowKey.count).also {
                    overrideKeyCache = it
                }
            }

            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val mIndexes = getIntArrayKey(rowKey)
                val mArray = mIndexes.data
                resetResult()
                var findCount = 0
                // HashMap order decides the order groups are probed, and so the order of results.
                // Each group contributes at most one array, matched by the row's members on that
                // group's dimensions.
                for ((key, values) in _factorMaps) {

                    mIndexes.count = key.overrideCount
                    for ((i3, dimensionIndex) in key.overrideDimensionIndexes.withIndex()) {
                        mArray[i3] = rowKey[dimensionIndex]
                    }
                    val factorUnitList = values[mIndexes]
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                        findCount++
                    }
                }
                val result = getResultAsList()
                // Pruning runs only when more than one group matched.
                if (findCount > 1) {
                    fixResult(rowKey, result)
                }
                return result.toReferenceIterator()
            }

            /**
             * For each filtered dimension, the test depends only on the row's member there. If
             * that member is inside the filter, the scan stops at the first unit that does not set
             * the dimension and nothing is removed. If it is outside, every factor unit with a
             * negative entry there is dropped. Example: the filter allows A, and the row has B; a
             * factor setting that dimension stays, one leaving it negative goes.
             */
            private fun fixResult(rowKey: IDimensionKeys, result: MutableList<FactorUnit>) {
                if (filter == null) {
                    return
                }
                //处理由于KeyDiff导致多出来的结果
                for (dimPos in 0 until rowKey.count) {
                    val dimFilter = filter.getByDimensionPosition(dimPos) ?: continue
                    val factorUnits = result.iterator()
                    while (factorUnits.hasNext()) {
                        val fu = factorUnits.next()
                        if (fu.factor.data.get(dimPos) >= 0) {
                            continue
                        }
                        val member = dimFilter.dimension.members[rowKey[dimPos]]
                        if (dimFilter.members.contains(member)) {
                            break
                        }
                        factorUnits.remove()
                    }
                }
            }

            /**
             * Builds the key the same way as getDependencyComputingUnits, but over the target
             * groups. The first group in HashMap order with a match supplies the result.
             */
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                val mIndexes = getIntArrayKey(target)
                val mArray = mIndexes.data
                for ((key, values) in _targetMaps) {
                    mIndexes.count = key.overrideCount
                    for ((i3, dimensionIndex) in key.overrideDimensionIndexes.withIndex()) {
                        mArray[i3] = target[dimensionIndex]
                    }
                    val factorUnitList = values[mIndexes]
                    if (factorUnitList != null && factorUnitList.isNotEmpty()) {
                        return factorUnitList[0]
                    }
                }
                throw Res.getRuntimeException(
                    Res.UnitDependencyMapperContainerException_3, target
                )
            }
        }
    }
}
