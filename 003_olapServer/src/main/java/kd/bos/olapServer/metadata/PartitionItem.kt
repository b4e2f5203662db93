/*
 * One partition: its position, its key and the fixed member it holds for each partition dimension.
 */
package kd.bos.olapServer.metadata

class PartitionItem(
    override val position: Int,
    override val key: String,
    private val fixedMemberStartDimensionPosition: Int,
    private val fixedMembers: Array<Member>
) : IPartitionItem {

    override fun getFixedMember(dimension: Dimension): Member {
        // Accepts only dimensions inside the fixed range; with start 2 and three members, position
        // 3 reads fixedMembers[1].
        require(fixedMemberStartDimensionPosition <= dimension.position
                && fixedMemberStartDimensionPosition + fixedMembers.size > dimension.position)

        return fixedMembers[dimension.position - fixedMemberStartDimensionPosition]
    }
}
