/*
 * Gives a blacklist rule one bit set over all dimensions, built from the positions of its shielded
 * dimensions, and returns that same set for every key.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

class BlackListAggShieldRuleMasker(
    override val source: BlackList,
    dimensions: DimensionCollection
) : IAggShieldRuleMasker {
    private val _mask:ImmutableBitSet;

    init {
        // With 5 dimensions and shielded dimensions at positions 1 and 3, the set is created with
        // length 5 from the positions [1, 3].
        val count = dimensions.count
        val dims = source.shieldDimensions.count
        val shielddims = IntArray(dims);
        for(i in 0..dims - 1)
            shielddims[i] = source.shieldDimensions[i].position
        this._mask = ImmutableBitSet.createWithFalse(count, shielddims);
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return _mask
    }

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return this._mask
    }

}
