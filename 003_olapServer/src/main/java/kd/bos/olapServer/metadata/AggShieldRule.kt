/*
 * Decides aggregation shielding for each dimension member: a rule builds an IAggShieldRuleMasker
 * for a member, given the cube's dimensions. The three built-in singleton rules all share xId -1
 * and are told apart by name.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException

/**
 * 聚合屏蔽规则
 */
abstract class AggShieldRule(xId: Int, private val Name: String) : AbstractMetadata(xId), IMetadataItem {
    override val name: String
        get() = Name

    /**
     * 为指定维度成员生成聚合屏蔽掩码
     */
    abstract fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker

    // 都聚合
    object All : AggShieldRule(-1, "all") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            // All cannot produce a masker, and asking it for one throws NotSupportedException.
            throw NotSupportedException()
        }
    }

    // 都不聚合
    object None : AggShieldRule(-1, "none") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            // The member is ignored; the masker comes from the dimension collection alone.
            return dimensions.noneAggShieldRuleMasker
        }
    }

    // 除了其他层级的根成员，其他都聚合
    object Other : AggShieldRule(-1, "other") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            // The masker comes from the member's own dimension and is sized by the total number of
            // dimensions.
            return member.dimension.getOtherAggShieldRuleMasker(dimensions.count)
        }
    }
}
