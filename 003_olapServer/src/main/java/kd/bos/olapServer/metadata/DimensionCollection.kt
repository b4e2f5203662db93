/*
 * Holds a cube's dimensions, reports its parent as "Cube[name]", and keeps one None masker whose
 * bit set spans every dimension with no bit set.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet

class DimensionCollection(elements: Array<Dimension>, parentName: String) : ArrayMetadataCollection<Dimension>(elements) {
    private val cubeName: String = parentName
    override val parentName: String get() = "Cube[$cubeName]"
    internal val noneAggShieldRuleMasker : IAggShieldRuleMasker = CachedAggShieldRuleMasker(AggShieldRule.None,ImmutableBitSet.createWithTrue(this.count, intArrayOf()))
}
