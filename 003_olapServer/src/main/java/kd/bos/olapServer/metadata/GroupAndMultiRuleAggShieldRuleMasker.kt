/*
 * Chooses shield masks per key by reading the key's value at the group-by dimension position and
 * using it as an index into the per-member arrays.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

class GroupAndMultiRuleAggShieldRuleMasker(override val source: AggShieldRule,
                                           private val groupByDimensionPosition: Int,
                                           private val aggShieldRuleBitSets: Array<ImmutableBitSet>,
                                           private val storedShieldRuleBitSets: Array<ImmutableBitSet>)
    : IAggShieldRuleMasker {

    /**
     * The key value must lie within the arrays' bounds, or indexing throws.
     */
    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return storedShieldRuleBitSets[key[groupByDimensionPosition]]
    }

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return aggShieldRuleBitSets[key[groupByDimensionPosition]]
    }
}
