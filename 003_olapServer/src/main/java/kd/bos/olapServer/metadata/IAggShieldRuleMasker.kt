/*
 * Per-key source of stored and aggregation shield masks, tied to the shield rule that produced
 * them.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

//创建屏蔽器
interface IAggShieldRuleMasker {
    val source: AggShieldRule

    fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet

    fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet

}
