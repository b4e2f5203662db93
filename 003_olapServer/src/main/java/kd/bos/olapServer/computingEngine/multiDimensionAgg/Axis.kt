/*
 * Groups the aggregation units that share one dimension, together with a set of fixed members of
 * that dimension. Units and fixed members arrive through two add overloads. check then rejects an
 * axis with no units and runs each unit's own check.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer.query.models.RoaringBitmapFilterMemberCollection
import kd.bos.olapServer.tools.Res

class Axis(val dimension: Dimension) {

    val units = mutableListOf<MultiDimensionAggUnit>()

    fun add(unit: MultiDimensionAggUnit) {
        units.add(unit)
    }

    // small dimensions use a plain bit set, larger ones a compressed bitmap
    private val _fixedMembers: MutableCollection<Member> = if(dimension.members.count < 4096) BitSetFilterMemberCollection(dimension.members) else RoaringBitmapFilterMemberCollection(dimension.members)
    /**
     * Read-only view over the same collection that the member overload of add fills.
     */
    val fixedMembers: Collection<Member> get() = _fixedMembers

    fun add(fixedMember: Member) {
        _fixedMembers.add(fixedMember)
    }

    fun check() {

        if(units.isEmpty()) throw Res.getNotSupportedException(Res.axisException_1)
        for (unit in units) {
            unit.check()
        }
    }

    override fun toString(): String {
        return "$dimension:$units"
    }
}
