/*
 * Computes, for a dimension key, a boolean mask over all dimensions by ANDing the shield rule
 * masks of the key's members on the ruled dimensions.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.collections.MutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.DimensionCollection

class AggShieldRuleMasker(private val dims: DimensionCollection, private val ruleScanner: IntArray) {
    private val initCache = MutableBitSet.create(dims.count, true)
    private val resultCache = MutableBitSet.create(dims.count, true)
    /**
     * With no ruled dimensions, every key gets the same all-true set and no per-key work runs.
     */
    private val alwaysTrueResult = if (ruleScanner.isEmpty()) ImmutableBitSet.createAlwaysTrue(dims.count) else null

    /**
     * The copy gets its own buffers, so each copy can be used without overwriting another's
     * results.
     */
    fun clone(): AggShieldRuleMasker {
        return AggShieldRuleMasker(this.dims, this.ruleScanner)
    }

    fun getAggMask(key: IDimensionKeys): IImmutableListBoolean {
        val alwaysTrue = this.alwaysTrueResult
        if (alwaysTrue != null)
            return alwaysTrue

        // The returned set is this reused buffer, so the next call overwrites it; callers must use
        // it first.
        val result = this.resultCache
        result.copyFrom(initCache)
        for (dimPosition in this.ruleScanner) {
            val dimension = this.dims[dimPosition]
            val memberPosition = key[dimPosition]
            // Only members that have a rule defined for their position can narrow the mask.
            if (dimension.isDefinedRule(memberPosition)) {
                dimension.members[memberPosition].aggShieldRuleMasker?.let { masker -> result.and(masker.getAggShieldRuleMask(key)) }
            }
        }

        return result
    }
}
