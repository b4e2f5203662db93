package kd.bos.olapServer.metadata

internal interface IPartitionItem {
    val position: Int
    val key: String
    fun getFixedMember(dimension: Dimension): Member
}
