/*
 * Stores a list of past Period member names in an XObject field as JSON and turns it into a
 * GroupAndMultiRule. build keeps only the names of stored Period members and finds the Period
 * members that no dynamic-calc member uses as a factor. From each of those it walks down through
 * the recursive setAggShieldRule, which sorts members into three shared sets. Stored members get
 * AggShieldRule.None, and the other two sets each get a BlackList rule over a different list of
 * dimensions.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper

import kotlin.Pair

class AggShieldRuleDataPartitionBuilder : AggShieldRuleBuilder {
    constructor(x: XObject) : super(x)

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    @JsonIgnore
    internal constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Copies the name and past periods of an existing rule into a new XObject, inside
     * XObject.loading with the source's xId.
     */
    internal constructor(source: GroupAndMultiRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            pastPeriods = source.pastPeriods
        }
    }

    companion object {
        /**
         * 包含的PeriodMember, 这些Member与Stored或Dynamic无关
         */
        val PAST_PERIODS_FIELD: XField = XSystemFieldContainer.registerStringField("pastPeriods", 601)
    }

    // 以JSON数组字符串形式保存
    var pastPeriods: Array<String>
        get() {
            // The field holds the JSON array text written by the setter, and each read parses it
            // into a new array. Changing the returned array therefore does not change the stored
            // value.
            val str = x.getValue(PAST_PERIODS_FIELD) as String
            return JsonHelper.mapper.readValue(str, Array<String>::class.java)
        }
        set(value) {
            x.setValue(PAST_PERIODS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    /**
     * Returns true when every leaf under node is a past period. A past-period node goes to
     * memberSets[0], a non-dynamic node returns false, and a dynamic-calc node is judged by its
     * factors.
     */
    private fun setAggShieldRule(node: Member,
                                 memberSets:Array<HashSet<Member>>,
                                 pastPeriodsSet: Set<String>): Boolean {
        if (pastPeriodsSet.contains(node.name)) {
            memberSets[0].add(node)
            return true
        }

        if (!node.storageType.isDynamicCalc()) {
            return false
        }

        val factors = node.original.factors
        val pastPeriodList = ArrayList<Member>()
        for (aggFactor in factors) {
            val member = aggFactor.factor
            if (setAggShieldRule(member, memberSets, pastPeriodsSet)) {
                pastPeriodList.add(member)
            }
        }

        // All factors qualified, which includes a node with no factors, since 0 == 0. Example: if
        // Q1 = Jan+Feb+Mar and all three are past, Q1 and the months go to set 0, and the months
        // also go to set 1.
        if (pastPeriodList.size == factors.size) {
            memberSets[0].add(node)
            factors.forEach {
                memberSets[0].add(it.factor)
                memberSets[1].add(it.factor)
            }
            return true
        }
        // Example: if only Jan and Feb are past, they go to set 2 and Q1 returns false, so its
        // parent fails too.
        if (pastPeriodList.size < factors.size) {
            pastPeriodList.forEach { memberSets[2].add(it) }
            return false
        }

        throw RuntimeException()
    }

    /**
     * Roots are the members that are a factor of no dynamic-calc member. An empty collection gives
     * an empty list.
     */
    private fun findRootMembers(members: MemberCollection): List<Member> {
        val set = members.toHashSet()
        for (member in members) {
            if (member.storageType.isDynamicCalc()) {
                member.original.factors.forEach {
                    set.remove(it.factor)
                }
            }
        }

        return set.toList()
    }

    override fun build(dimensions: DimensionCollection): AggShieldRule {
        val periodDimension = dimensions.get("Period")
        val periodMembers = periodDimension.members
        // Names that are missing from the Period dimension, or that name a non-stored member, are
        // dropped here.
        val pastPeriodsSet = pastPeriods.filter { periodMembers.contains(it) && periodMembers.get(it).storageType.isStored() }.toSet()

        val storedSet = hashSetOf<Member>()
        val aggSet = hashSetOf<Member>()
        val aggSet0 = hashSetOf<Member>()
        val memberSets = arrayOf(storedSet, aggSet, aggSet0)
        val rootMembers = findRootMembers(periodMembers)
        // Each root is added to set 1 after its walk, whatever the walk returned.
        rootMembers.forEach {
            setAggShieldRule(it, memberSets, pastPeriodsSet)
            memberSets[1].add(it)
        }
        val storedShieldRules:Array<Pair<AggShieldRule, Array<Member>>> =
            arrayOf(
                Pair(AggShieldRule.None, storedSet.toTypedArray())
            )
        // The rule for set 1 covers every dimension except Year, while the rule for set 2 below
        // also leaves out Period.
        val aggRule = BlackList(-1, name + "_other1", ImmutableArray(dimensions.filter { it.name != "Year" }.toTypedArray()))

        val aggRule0 = BlackList(-1, name + "_other2", ImmutableArray(dimensions.filter { it.name != "Year" && it.name != "Period" }.toTypedArray()))
        val aggShieldRules: Array<Pair<AggShieldRule, Array<Member>>> =
            arrayOf(
                Pair(aggRule, aggSet.toTypedArray()),
                Pair(aggRule0, aggSet0.toTypedArray())
            )
        return GroupAndMultiRule(x.id, name, pastPeriods, periodDimension, storedShieldRules, aggShieldRules)
    }
}
