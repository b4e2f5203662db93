/*
 * Base metadata for one cube dimension. The constructor validates the name and both formats.
 * Subclasses supply the members. From those members the class lazily builds per-dimension caches:
 * a position filter for calculated members, a position filter for members that carry an
 * aggShieldRuleMasker, and an "Other" aggregation masker. Each cache is filled on first access,
 * and no member shown here clears it. The member collection must therefore be final before any of
 * these queries runs.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.collections.NumberSetFilter
import kd.bos.olapServer.tools.StringValidator

abstract class Dimension internal constructor(xId: Int,
                                              override val name: String,
                                              override val aliases: Collection<String>,
                                              val allowNull: Boolean,
                                              val continuousData: Boolean,
                                              val dataFormat: String,
                                              val indexFormat: String,
                                              val position: Int) : AbstractMetadata(xId), IMetadataItem, IAliasedItem {

    /**
     * The name goes through StringValidator. An empty dataFormat or indexFormat fails require with
     * IllegalArgumentException.
     */
    init {
        StringValidator.validate(name)
        require(dataFormat.isNotEmpty())
        require(indexFormat.isNotEmpty())
    }

    abstract val members: MemberCollection

    abstract val memberCount: Int

    abstract val defaultMember: Member?

    val caption: String get() = throw RuntimeException()

    val description: String get() = throw RuntimeException()

    /**成员是否是计算成员*/
    fun isCalculated(memberPosition: Int): Boolean = initIsDynamicCalcList().match(memberPosition)

    /**该维度下是否包含至少一个计算成员*/
    val hasSomeCalculatedMember: Boolean get() = initIsDynamicCalcList().also {/* 第一次初始化 */ }.let { _hasSomeCalculatedMember == true }

    /**
     * Returns the same cached filter that isCalculated queries.
     */
    fun isCalculatedMemberFilter() = initIsDynamicCalcList()

    private var _isDynamicCalcList: INumberSetFilter? = null
    private var _hasSomeCalculatedMember: Boolean? = null
    private fun initIsDynamicCalcList(): INumberSetFilter {
        var isDynamicCalcList = _isDynamicCalcList
        if (isDynamicCalcList == null) {
            // The member count, capped at 2048, is passed to NumberSetFilter. For example, 5000
            // members pass 2048.
            val list = members.count.coerceAtMost(2048).let(::NumberSetFilter)
            // Any storage type other than Stored counts as calculated.
            for (m in members) if (m.storageType != MemberStorageTypes.Stored) {
                list.add(m.position)
                _hasSomeCalculatedMember = true//无论如何能来到这里都至少有了一个计算成员
            }
            // Only the white-list filter over the collected positions is cached. Later calls
            // return it without scanning the members again.
            isDynamicCalcList = list.whiteListFilter
            _isDynamicCalcList = isDynamicCalcList
        }
        return isDynamicCalcList
    }


    /**获得成员是否是是聚合定义规则*/
    fun isDefinedRule(memberPosition: Int): Boolean = (_isDefinedRuleList ?: initAggRuleList()).match(memberPosition)

    private var _isDefinedRuleList: INumberSetFilter? = null
    private var _hasAnyAggShieldRule: Boolean? = null
    /**
     * Follows the same scheme as initIsDynamicCalcList, but it records hasAnyRule explicitly, so
     * _hasAnyAggShieldRule becomes true or false after the first call.
     */
    private fun initAggRuleList(): INumberSetFilter {
        var isDefinedRuleList = _isDefinedRuleList
        if (isDefinedRuleList == null) {
            val size = members.count.coerceAtMost(2048)
            val list = size.let(::NumberSetFilter)
            var hasAnyRule = false
            for (m in members) if (m.aggShieldRuleMasker != null) {
                list.add(m.position)
                hasAnyRule = true
            }
            isDefinedRuleList = list.whiteListFilter
            _isDefinedRuleList = isDefinedRuleList
            _hasAnyAggShieldRule = hasAnyRule
        }
        return isDefinedRuleList
    }

    /**是否包含至少一个自定义聚合关系*/
    val hasAnyAggShieldRule: Boolean
        get() {
            // Forces the scan so that _hasAnyAggShieldRule is set before it is read.
            if (_isDefinedRuleList == null) initAggRuleList()
            return _hasAnyAggShieldRule == true
        }

    /**其它 维度 的完整聚合掩码*/
    private var _otherAggShieldRuleMasker: IAggShieldRuleMasker? = null
    /**
     * The bit set comes from the first call's dimensionCount. Later calls return the cached masker
     * whatever count they pass. For example, a count of 4 at position 2 sets bit 2 of 4.
     */
    fun getOtherAggShieldRuleMasker(dimensionCount: Int): IAggShieldRuleMasker {
        var masker = _otherAggShieldRuleMasker
        if (masker == null) {
            masker = CachedAggShieldRuleMasker(AggShieldRule.Other, ImmutableBitSet.createWithTrue(dimensionCount, intArrayOf(position)))
            _otherAggShieldRuleMasker = masker
        }
        return masker
    }
    ///////////////////////////////////////////////////////////////
    override fun toString(): String = "Dimension[$position]:$name (Members=${members.count},AllowNull=$allowNull)"

}
