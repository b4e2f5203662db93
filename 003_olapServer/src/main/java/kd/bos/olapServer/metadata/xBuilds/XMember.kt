/*
 * Implements a member whose original aggregation expression and shield masker can be replaced
 * after construction, and which expands its expression lazily only when it is DynamicCalc.
 * Expansion runs once under a lock on the member, through a fresh private dependency container.
 * That container wraps each DynamicCalc member it meets in metadata exposing the member's original
 * expression and any expansion that member has already cached. The result is stored in a volatile
 * field, so later readers skip the lock.
 */
package kd.bos.olapServer.metadata.xBuilds

import java.util.UUID
import java.util.HashMap

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.AbstractAggUnitDependencyContainer
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.IAggShieldRuleMasker
import kd.bos.olapServer.metadata.IWrapAggUnit
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes

class XMember(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    position: Int,
    id: UUID,
    dimension: Dimension,
    storageType: MemberStorageTypes
) :
    Member(xId, name, aliases, position, id, dimension, storageType) {

    private var _aggShieldRuleMasker: IAggShieldRuleMasker? = null

    override val aggShieldRuleMasker: IAggShieldRuleMasker? get() {
        return _aggShieldRuleMasker
    }

    private var _originalExpression: MultiDimensionAggUnit? = null
    @Volatile
    private var _expandedExpression: MultiDimensionAggUnit? = null

    override fun tryGetOriginal(): MultiDimensionAggUnit? {
        return _originalExpression
    }

    override fun tryGetExpandedExpression(): MultiDimensionAggUnit? {
        if (storageType == MemberStorageTypes.DynamicCalc) {
            // Unlocked fast path: only an empty cache reaches the synchronized builder.
            return _expandedExpression ?: buildExpandedExpression()
        }
        return null
    }

    fun resetOriginalExpression(expression: MultiDimensionAggUnit?) {
        _originalExpression = expression
    }

    private fun buildExpandedExpression(): MultiDimensionAggUnit? {
        synchronized(this) {
            // Checked again inside the lock because another thread may have filled the cache while
            // this one waited.
            return _expandedExpression ?: InnerAggUnitDependencyContainer()
                .getExpandedUnit(this).also { _expandedExpression = it }
        }
    }

    fun resetAggShieldRuleMasker(newValue: IAggShieldRuleMasker) {
        _aggShieldRuleMasker = newValue
    }

    private class WrapExpressionMetadata(val member: XMember) : IWrapAggUnit {
        override val original: MultiDimensionAggUnit get() {
            var unit = member.tryGetOriginal()
            // A member with no original expression falls back to a unit built from the member
            // itself.
            if (unit === null) {
                unit = MultiDimensionAggUnit(member)
            }
            return unit
        }

        private var _expandedExpression: MultiDimensionAggUnit? = null

        override var expandedExpression: MultiDimensionAggUnit?
            get() = _expandedExpression ?: member._expandedExpression?.also { _expandedExpression = it }
            set(value) {
                _expandedExpression = value
            }

        override var expanding: Boolean = false
    }

    private class InnerAggUnitDependencyContainer : AbstractAggUnitDependencyContainer() {
        /**
         * Wrappers live only for one expansion, since buildExpandedExpression creates a new
         * container each time.
         */
        private val _memberUnits = HashMap<Member, WrapExpressionMetadata>()

        override fun getWrapAggUnit(member: Member): IWrapAggUnit? {
            var result = _memberUnits[member]
            if (result !== null) {
                return result
            }
            // Only DynamicCalc members get a wrapper, and others yield null; the cast requires
            // every such member to be an XMember.
            if (member.storageType == MemberStorageTypes.DynamicCalc) {
                _memberUnits[member] = WrapExpressionMetadata(member as XMember).also { result = it }
            }
            return result
        }
    }


}
