/*
 * Shield rule keyed by one group-by dimension, where each of its members can be given its own
 * aggregation and stored shield rule. createAggShieldMemberRule turns both rule lists into arrays
 * of bit sets indexed by group-by member position, each set sized to the cube's dimension count.
 * It hands them, with the group-by position, to a masker that picks a set per key.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet

class GroupAndMultiRule(xId: Int, name: String,
                        val pastPeriods: Array<String>,
                        private val groupByDimension: Dimension,
                        private val storedShieldRules: Array<Pair<AggShieldRule, Array<Member>>>,
                        private val aggShieldRules: Array<Pair<AggShieldRule, Array<Member>>>)
    : AggShieldRule(xId, name) {
    private val groupByDimensionPosition: Int = groupByDimension.position

    override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
        val notMatchBitSet = ImmutableBitSet.createWithFalse(dimensions.count, intArrayOf())
        val aggBitSets = initBitSets(notMatchBitSet, dimensions, aggShieldRules)
        val storedBitSets = initBitSets(notMatchBitSet, dimensions, storedShieldRules)

        return GroupAndMultiRuleAggShieldRuleMasker(this, groupByDimensionPosition, aggBitSets, storedBitSets)
    }


    private fun initBitSets(notMatchBitSet: ImmutableBitSet, dimensions: DimensionCollection, rules: Array<Pair<AggShieldRule, Array<Member>>>): Array<ImmutableBitSet> {
        // Members that no rule names keep the shared all-false set, the same one used for
        // AggShieldRule.All.
        val bitSets = Array<ImmutableBitSet>(this.groupByDimension.members.count) { i ->
            notMatchBitSet
        }

        for ((rule, members) in rules) {
            val set = when (rule) {
                is AggShieldRule.All -> notMatchBitSet
                is AggShieldRule.None -> ImmutableBitSet.createWithTrue(dimensions.count, intArrayOf())
                is BlackList -> {
                    val positions = (0 until (rule.shieldDimensions.count)).toList().map { rule.shieldDimensions[it].position }.toIntArray();
                    ImmutableBitSet.createWithFalse(dimensions.count, positions)
                }
                else -> throw RuntimeException()
            }

            // A member named by several rules keeps the set of the last one. With three group-by
            // members and one BlackList rule on members 0 and 2, member 1 stays all-false.
            for (mem in members) {
                bitSets[mem.position] = set
            }

        }

        return bitSets

    }

}
