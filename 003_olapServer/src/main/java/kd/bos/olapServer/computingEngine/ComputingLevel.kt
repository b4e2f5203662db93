/*
 * Holds the computing units of one layer, together with an optional dimension filter and the
 * levels this layer depends on. Plain IComputingUnit instances and MultiDimensionAggComputingUnit
 * instances are kept in two separate lists, each filled through an add overload. check validates
 * only the units added before it is called. isMultiAggUnitsSmallTargetMode and getLongConverter
 * both size the target space the same way: first the multi-agg axes, then the filter, then every
 * remaining cube dimension at full size.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigInteger
import java.util.Arrays
import java.util.BitSet
import java.util.HashSet

import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.memoryMappedFiles.LongConverter
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.tools.Res

//计算的语句被分为layer,每个layer的计算,可依赖上一个layer
class ComputingLevel(
    val filter: DimensionFilterCollection = DimensionFilterCollection(),
    //维度没有过滤条件时是否包含动态成员
    val includeDynamicMemberWhenNullFilter: Boolean = false
) {
    /**
     * Stays null until the first addDependency; while it is null, the dependencies getter returns
     * a fresh empty list, so anything added to that list is not kept.
     */
    private var _dependencies: MutableList<ComputingLevel>? = null
    val dependencies
        get():MutableList<ComputingLevel> = _dependencies ?: ArrayList()

    /**
     * find(this, level) is true when this level can be reached from level, including level itself,
     * so adding it would close a cycle; otherwise the list is created on first use and level is
     * appended.
     */
    fun addDependency(level:ComputingLevel){if (find(this,level))throw RuntimeException("todo 循环的依赖");(_dependencies ?: ArrayList<ComputingLevel>().let { _dependencies = it;it }).add(level)}
    /**
     * Depth-first search through the dependency graph, comparing by reference identity.
     */
    private fun find(target:ComputingLevel,source:ComputingLevel):Boolean{if (target===source)return true;return source._dependencies?.any{find(target,it)}?:false}
    val levelNumberIsZero:Boolean get(){ return _dependencies==null ||  _dependencies!!.size==0}
    /**
     * Depth of the longest dependency chain: a level with no dependencies is 0. Example: if A
     * depends on B and B has none, B is 0 and A is 1 + 0 = 1.
     */
    val levelNumber:Int get(){return _dependencies?.let { if (it.size==0) return 0 ; return 1 + it.map { it.levelNumber }.max()} ?: 0}

    /*[多维计算]
    使用 MultiDimensionAggComputingUnit 为单元的计算是多维聚合运算,
    _multiAggUnits 是用于保存 MultiDimensionAggComputingUnit 的集合 . */
    val multiAggUnits:List<MultiDimensionAggComputingUnit> get() = _multiAggUnits
    fun add(unit: MultiDimensionAggComputingUnit){_multiAggUnits.add(unit)}
    private val _multiAggUnits = mutableListOf<MultiDimensionAggComputingUnit>()

    val count get() = units.size
    operator fun get(index:Int):IComputingUnit{return units[index]}
    fun add(unit: IComputingUnit){units.add(unit)}
    private val units = mutableListOf<IComputingUnit>()

    /**
     * Only the plain units are mapped, in insertion order; multi-agg units are not passed to the
     * container.
     */
    fun createDependencyMapperContainer(): UnitDependencyMapperContainer = UnitDependencyMapperContainer(filter).also { for (unit in units) it.mapping(unit) }

    fun check(){
        //检查目标集不能重复
        val targets = HashSet<OverrideData>()
        for (unit in units)
            // Duplicate detection relies on the equals and hashCode of OverrideData.
            if (targets.contains(unit.target))
                throw Res.getRuntimeException(Res.ComputingLevelException_1,unit)
            else targets.add(unit.target)


        checkMultiDimensionAgg()
    }
    private fun checkMultiDimensionAgg() {
        if (_multiAggUnits.size > 0) {
            //检查维度的目标不能重复
            var targetMembers = emptyArray<BitSet?>()
            for (unit in _multiAggUnits) {
                for (axis in unit.axes) {
                    val dimPos = axis.dimension.position
                    // Example: with size 1 and dimPos 3, the array grows to 4 and the new slots
                    // are null.
                    if (dimPos >= targetMembers.size) targetMembers = Arrays.copyOf(targetMembers, dimPos + 1)
                    val bits = targetMembers[dimPos] ?: BitSet(axis.dimension.members.count).also { targetMembers[dimPos] = it }
                    for (au in axis.units) {
                        // The same target member on one dimension is rejected whether it appears
                        // twice in one axis or across different units.
                        if (bits[au.target.position]) throw Res.getNotSupportedException(Res.ComputingLevelException_2,au.target.name)
                        bits[au.target.position] = true
                    }
                }
            }
            //聚合因子和固定成员不能是其他聚合项的目标
            for (unit in _multiAggUnits) {
                for (axis in unit.axes) {
                    val dimPos = axis.dimension.position
                    if (dimPos < targetMembers.size) {
                        val bits = targetMembers[dimPos]
                        if (bits != null) {
                            for(au in axis.units){
                                for (factor in au.factors) {
                                    if (bits[factor.factor.position])
                                        throw Res.getNotSupportedException(Res.ComputingLevelException_3, axis.dimension.name,factor.factor.name)
                                }
                            }
                            for (member in axis.fixedMembers) {
                                if (bits[member.position])
                                    throw Res.getNotSupportedException(Res.ComputingLevelException_4,axis.dimension.name,member.name)
                            }
                        }
                    }
                }
            }
        }
    }
    val allUnit:List<IComputingUnit>
        get(){return units}


    /**
     * Returns the size of the target cross join, or null once it exceeds 65535. Per dimension, it
     * sums the targets and fixed members across all axes; filtered dimensions count their filter
     * members, and all other dimensions count every member. Example: axes with 3 and 2 units on
     * one dimension give 5, a 4-member filter gives 20, and a 10-member free dimension gives 200.
     */
    fun isMultiAggUnitsSmallTargetMode(cube: Cube): Int? {
        val threshold = BigInteger.valueOf(65535)
        var targetCrossJoin = BigInteger.ONE
        val targetDimensionMap = mutableMapOf<String, Int>()
        for (index in multiAggUnits.indices) {
            val axes = multiAggUnits[index].axes
            for (axisIndex in axes.indices) {
                val axis = axes[axisIndex]
                val dimName = axis.dimension.name
                val currentCount = targetDimensionMap[dimName] ?: 0
                targetDimensionMap[dimName] = currentCount + axis.units.size + axis.fixedMembers.size
            }
        }
        for (element in targetDimensionMap.values) {
            targetCrossJoin = targetCrossJoin.times(element.toBigInteger())
            if (targetCrossJoin > threshold) return null
        }
        for (filter in filter) {
            val name = filter.dimension.name
            // A filtered dimension must not also be a multi-agg target dimension, otherwise an
            // IllegalArgumentException is thrown.
            require(targetDimensionMap[name] == null)
            targetDimensionMap[name] = filter.members.size
            targetCrossJoin = targetCrossJoin.times(filter.members.size.toBigInteger())
            if (targetCrossJoin > threshold) return null
        }
        for (dimIndex in 0 until cube.dimensions.count) {
            val dim = cube.dimensions[dimIndex]
            if (targetDimensionMap[dim.name] == null) {
                targetCrossJoin = targetCrossJoin.times(dim.members.count.toBigInteger())
                if (targetCrossJoin > threshold) return null
            }
        }
        return if (targetCrossJoin > threshold) null else targetCrossJoin.toInt()
    }

    /**
     * Collects the member set of each dimension in the same order as
     * isMultiAggUnitsSmallTargetMode and encodes their positions with LongConverter. The converter
     * is returned only when its maxValue stays below Long.MAX_VALUE.
     */
    fun getLongConverter(cube: Cube): ILongConverter<IntArray>? {
        val dimInfo = Array(cube.dimensions.count) { DimensionFilter(cube.dimensions[it]) }
        for (index in multiAggUnits.indices) {
            for (axis in multiAggUnits[index].axes) {
                val dim = axis.dimension
                val members = dimInfo[dim.position].members
                axis.units.forEach { members.add(it.target) }
                axis.fixedMembers.forEach { members.add(it) }
            }
        }
        for (filter in filter) {
            val dim = filter.dimension
            val members = dimInfo[dim.position].members
            members.addAll(filter.members)
        }
        for (dimIndex in 0 until cube.dimensions.count) {
            val dim = cube.dimensions[dimIndex]
            val members = dimInfo[dim.position].members
            // A dimension left empty by both targets and the filter takes all of its members.
            if (members.isEmpty()) members.addAll(dim.members)
        }

        val dimInfo2 = Array<Collection<Int>>(dimInfo.size) { dimInfo[it].members.map { it.position }.toMutableList() }
        val longConverter = LongConverter(dimInfo2)
        return if (longConverter.maxValue < Long.MAX_VALUE.toBigInteger()) longConverter else null
    }

    //region 构造函数
    constructor(cube:Cube,cmd:ComputingCommandInfo):this(
        DimensionFilterCollection.from(cube.dimensions,cmd.filter),cmd.includeDynamicMemberWhenNullFilter
    )
    //endregion
}
