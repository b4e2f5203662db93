/*
 * A partition with its position, key and fixed member per dimension.
 */
package kd.bos.olapServer.metadata

interface IPartitionItem {
    val position: Int
    val key: String
    fun getFixedMember(dimension: Dimension): Member
}
