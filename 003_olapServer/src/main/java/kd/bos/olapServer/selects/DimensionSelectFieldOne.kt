/*
 * A dimension select field fixed to a single member: current is always that member's position, and
 * outMembers holds only that member.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DimensionSelectFieldOne(override val dimension: Dimension, member: Member) : IDimensionSelectFieldV1 {
    override val outMembers: Array<Member>
        get() = arrayOf(dimension.members.get(position))

    override val name: String
        get() = dimension.name

    override val current: Int
        get() = position

    private val position: Int = member.position
}
