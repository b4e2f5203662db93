/*
 * Describes a data-partition aggregation rule as a list of Period member names, checked against a
 * cube builder before an AggShieldRuleDataPartitionBuilder is made. createBuilder requires
 * dimensions named "Year" and "Period". It then requires a non-empty list with no case-insensitive
 * duplicates. Last, every name must be an existing Period member whose storage type is not dynamic
 * calc. Each failed check throws a not-supported exception carrying the command. The builder
 * receives the rule name and an array copy of the periods.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.tools.Res

/**
 * 表示数据分区聚合规则元数据项。
 *
 */
class AggShieldRuleDataPartitionMetadataItem
/**
 * 初始化 [AggShieldRuleDataPartitionMetadataItem] 的新实例。
 *
 * @param name        规则的名称。
 * @param pastPeriods 规则的成员名称。
 */
@JsonCreator constructor(
        @JsonProperty("name") name: String,
        /**
         * 获取或设置规则的成员名称。
         *
         * @param value 欲设置的值。
         * @return 规则的成员名称。
         */
        @JsonProperty("pastPeriods") var pastPeriods: MutableList<String>) : AggShieldRuleMetadataItem(name) {

    /**
     * 从当前元数据项创建一个 [AggShieldRuleBuilder] 对象。
     *
     * @param cubeBuilder 立方体的构建器对象。
     * @param cmd         命令。
     * @return 当前元数据项对应的 [AggShieldRuleBuilder] 对象。
     */
    internal override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        val dimensions = cubeBuilder.dimensions
        if (!dimensions.contains("Year") || !dimensions.contains("Period")) {
            throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_1, cmd)
        } else if (this.pastPeriods.size == 0 || this.pastPeriods.map { x -> x.toUpperCase() }.toSet().size != this.pastPeriods.size) {
            throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_2, cmd)
        }
        // Indexing by "Period" is done only after the check above has confirmed that the dimension
        // exists.
        val members = cubeBuilder.dimensions["Period"].members

        for (i in this.pastPeriods.indices) {
            val pastPeriod = this.pastPeriods[i]
            if (!members.contains(pastPeriod)) {
                throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_3, cmd, pastPeriod)
            } else if (members[pastPeriod].storageType.isDynamicCalc()) {
                throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_4, cmd, pastPeriod)
            }
        }
        val ruleBuilder = AggShieldRuleDataPartitionBuilder(name)
        ruleBuilder.pastPeriods = pastPeriods.toTypedArray()
        return ruleBuilder
    }
}
