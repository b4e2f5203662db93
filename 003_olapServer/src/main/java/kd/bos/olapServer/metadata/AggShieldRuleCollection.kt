/*
 * Holds a cube's aggregation shield rules, with All, None and Other always placed ahead of the
 * rules passed in.
 */
package kd.bos.olapServer.metadata

class AggShieldRuleCollection(elements: Array<AggShieldRule>, private val cubeName: String) :
    ArrayMetadataCollection<AggShieldRule>(DefaultRules.plus(elements)) {
    /**
     * Labels the owner as Cube[name], for example Cube[Sales] for a cube named Sales.
     */
    override val parentName: String get() {
        return "Cube[$cubeName]"
    }

    companion object {
        val DefaultRules = arrayOf<AggShieldRule>(
            // 都聚合
            AggShieldRule.All,
            // 都不聚合
            AggShieldRule.None,
            // 除了其他层级的根成员，其他都聚合
            AggShieldRule.Other
        )
    }
}
