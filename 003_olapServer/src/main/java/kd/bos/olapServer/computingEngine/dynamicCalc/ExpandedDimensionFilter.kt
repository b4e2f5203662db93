/*
 * Turns a query filter into the inputs of dynamic calculation, all inside the constructor. For
 * each dimension it takes the matching members from a FilterNode, or a full bitmap when there is
 * no filter. It puts them on an Axis and collects every axis holding a dynamic-calc member into
 * one MultiDimensionAggComputingUnit. In the same pass it feeds a key serializer builder, from
 * which the target-key equality comparer is made.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.query.match.AbstractMatchBitmap
import kd.bos.olapServer.query.models.Filter

//内部类，如果凭空创建，则'expandedFilter'需要判null处理。
class ExpandedDimensionFilter(cube: Cube, sourceFilter: Filter?, includeDynamicMemberWhenNullFilter: Boolean = false) {

    private val dimensionCount = cube.dimensions.count
    private val _expandedFilter: Filter?

    private var _containDynamicCalc = false

    val expandedFilter get() = _expandedFilter
    val containDynamicCalc get() = _containDynamicCalc
    val dynamicCalcUnit: MultiDimensionAggComputingUnit
    val equalityComparer: IEqualityComparer<IDimensionKeys>

    override fun toString(): String {
        return _expandedFilter.toString()
    }

    /**
     * Returns the sole element, or null when the collection holds zero members or two or more.
     */
    private fun onlyOneFixedMember(fixedMembers: Collection<Member>): Member? {
        if (fixedMembers.isEmpty()) {
            return null
        }
        val itr = fixedMembers.iterator()
        if (itr.hasNext()) {
            val first = itr.next()
            if (!itr.hasNext()) {
                return first
            }
        }
        return null
    }

    /**
     * Dynamic-calc members go on the axis as their expanded expression and other members as
     * themselves; the return value tells the caller whether this dimension needs dynamic
     * calculation.
     */
    private fun addMemberToAxis(member: Member, axis: Axis): Boolean {
        if (member.storageType == MemberStorageTypes.DynamicCalc) {
            axis.add(member.expandedExpression)
            return true
        }
        axis.add(member)
        return false
    }

    init {

        val getBitmapFun: (Int) -> AbstractMatchBitmap
        if (sourceFilter == null) {
            this._expandedFilter = null
            // Without a source filter every dimension gets the same full bitmap, so the loop below
            // adds members to an axis only when includeDynamicMemberWhenNullFilter is set.
            getBitmapFun = if (includeDynamicMemberWhenNullFilter) { _ -> AbstractMatchBitmap.StoredFullBitmap } else { _ -> AbstractMatchBitmap.FullBitmap }
        } else {
            val expandedNode = FilterNode(cube, dimensionCount, sourceFilter, includeDynamicMemberWhenNullFilter)
            this._expandedFilter = expandedNode.expandedFilter
            getBitmapFun = { i -> expandedNode.getBitmap(i) }
        }

        //生成 动态计算 的 单元
        var unit = MultiDimensionAggComputingUnit(cube)
        //生成 目标 的 KEY 序列化器
        var serBuilder = ZipIntArraySerializerBuilder()

        //有成员参与计算的 DIM 的 position 集合
        var i = 0
        val dimensionIndexes = ArrayList<Int>()

        for (dimensionIndex in 0 until dimensionCount) {
            val dimension = cube.dimensions[dimensionIndex]
            val axis = Axis(dimension)

            var bitmap = getBitmapFun(dimensionIndex)

            var hasDynamicCalcMember = false

            if (bitmap is AbstractMatchBitmap.FullBitmap || bitmap == AbstractMatchBitmap.StoredFullBitmap) {
                if (includeDynamicMemberWhenNullFilter) {
                    hasDynamicCalcMember = hasDynamicCalcMember || dimension.members.fold(false) { acc, member ->
                        acc or addMemberToAxis(member, axis)
                    }
                }
            } else if (bitmap is AbstractMatchBitmap.EmptyBitmap) {
                // An empty bitmap on any dimension means nothing can match, so axes added so far
                // are dropped by starting a fresh unit, and later dimensions are not visited.
                unit = MultiDimensionAggComputingUnit(cube)
                break
            } else {
                val members = dimension.members
                var index = bitmap.nextSetBit(0)
                while (index >= 0) {
                    val member = members[index]
                    hasDynamicCalcMember = hasDynamicCalcMember or addMemberToAxis(member, axis)
                    index = bitmap.nextSetBit(index + 1)
                }
            }

            val onlyOneFixedMember = onlyOneFixedMember(axis.fixedMembers)
            // Example: an axis holding one dynamic member's expression pins the key to that
            // expression's target, and a filter of one stored member pins it to that member. A
            // full bitmap without dynamic members leaves the axis empty, so the dimension stays
            // variable.
            if (axis.fixedMembers.isEmpty() && axis.units.size == 1) {
                serBuilder.addFixedMember(axis.units[0].target)
            } else if (axis.units.isEmpty() && onlyOneFixedMember != null) {
                serBuilder.addFixedMember(onlyOneFixedMember)
            }
            else
            {
                // Variable dimensions are recorded by position and handed to the comparer together
                // with the builder.
                dimensionIndexes.add(dimension.position)
                serBuilder.add(dimension)
            }

            if(hasDynamicCalcMember){
                unit.add(axis)
                _containDynamicCalc = true
            }
        }
        this.dynamicCalcUnit = unit
        this.equalityComparer = TargetKeyEqualityComparer.createTargetKeyEqualityComparer(dimensionCount, serBuilder, dimensionIndexes)
    }
}
