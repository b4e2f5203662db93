/*
 * Decides, for each dimension-key tuple, whether it passes a stored filter. A bit set starts as a
 * copy of init. It gains a bit for each dimension whose aggregate-member filter matches the key's
 * member. It is then AND-masked by the stored shield masks of members that have defined rules. The
 * key matches when no bit is left. Every match call on one instance reuses the same resultCache.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.collections.MutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.DimensionCollection

internal class StoredFilter(private val dims: DimensionCollection, private val init: MutableBitSet, private val isAggMemberFilters: Array<IsAggMemberFilterPair>, private val hasSomeAggShieldRuleDimensions: IntArray) : IDimensionKeysFilter {

    /**
     * With no aggregate filters, an empty init always matches, and a non-empty init with no shield
     * dimensions can never clear, so it never matches. Otherwise a new instance is built, with its
     * own cache.
     */
    fun clone(): IDimensionKeysFilter {
        if (isAggMemberFilters.isEmpty()) {
            if (init.isEmpty())
                return AlwaysTrueDimensionKeysFilter

            if (hasSomeAggShieldRuleDimensions.isEmpty())
                return AlwaysFalseDimensionKeysFilter
        }

        return StoredFilter(dims, init, isAggMemberFilters, hasSomeAggShieldRuleDimensions)
    }

    override fun match(key: IDimensionKeys): Boolean {
        var result = resultCache
        result.copyFrom(init)

        for ((dimensionPosition, isAggMemberFilter) in this.isAggMemberFilters) {
            if (isAggMemberFilter.match(key[dimensionPosition]))
                result.setTrue(dimensionPosition)
        }

        if (result.isEmpty()) {
            return true
        }

        for (dimensionPosition in hasSomeAggShieldRuleDimensions) {
            val dimension = dims[dimensionPosition]
            val dimensionMemberPosition = key[dimensionPosition]
            if (dimension.isDefinedRule(dimensionMemberPosition)) {
                val aggShieldRuleMasker = dimension.members[dimensionMemberPosition].aggShieldRuleMasker
                if (aggShieldRuleMasker != null) {
                    result.and(aggShieldRuleMasker.getStoredShieldRuleMask(key))
                }
            }
        }

        return result.isEmpty()
    }

    // 每次 match 复用的结果缓存
    private val resultCache = MutableBitSet.create(init.size)

    data class IsAggMemberFilterPair(val dimensionPosition: Int, val isAggMemberFilter: INumberSetFilter)
}
