/*
 * Defines a shield rule that names a fixed list of dimensions, and builds such a rule from
 * dimension names.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.tools.Res

/**
 * blacklist aggsheildregulation
 */
class BlackList(xId: Int, name: String, val shieldDimensions: ImmutableArray<Dimension>/*dimension list,witch will be shielded*/)
    : AggShieldRule(xId, name) {

    private var _cachedMasker : BlackListAggShieldRuleMasker? = null

    /**
     * The masker is created on the first call and then reused; the dimensions and member passed on
     * later calls are ignored.
     */
    override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
        if(this._cachedMasker != null) return this._cachedMasker!!;

        this._cachedMasker = BlackListAggShieldRuleMasker(this, dimensions)
        return this._cachedMasker!!;
    }

    companion object {
        fun buildBlackList(xId:Int, name:String, items:Array<String>, dimensions : DimensionCollection) : BlackList {
            // Repeated dimension names are refused: ["A","A"] gives a set of size 1 against an
            // array of size 2, so it throws.
            if(items.toSet().size != items.size)
                throw Res.getRuntimeException(
                    Res.AggShieldRuleException_1,
                    items.contentToString())

            // Each name is looked up through the dimension collection in the given order.
            return BlackList(xId, name, ImmutableArray(Array(items.size) { dimensions[items[it]] }));
        }
    }

}
