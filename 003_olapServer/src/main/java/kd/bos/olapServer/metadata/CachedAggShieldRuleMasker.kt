/*
 * Returns the same bit mask it was built with for every key, for both the aggregation and the
 * stored shield rule mask of the wrapped rule.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class CachedAggShieldRuleMasker(override val source: AggShieldRule, private val mark: ImmutableBitSet) : IAggShieldRuleMasker {

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return mark
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return mark
    }
}
