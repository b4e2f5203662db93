/*
 * Base type for aggregation rules in cube metadata. Jackson picks the subclass from the "type"
 * property, either "aggShieldRuleBlackList.v1" or "aggShieldRuleDataPartition.v1". Each subclass
 * validates itself against a CubeBuilder in createBuilder and returns its matching rule builder,
 * throwing on invalid input.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder

/**
 * 表示立方体元数据中的聚合规则元数据项。
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"),
        JsonSubTypes.Type(value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1"))
abstract class AggShieldRuleMetadataItem
/**
 * 初始化 [AggShieldRuleMetadataItem] 的新实例。
 *
 * @param name 规则的名称。
 */
constructor(name: String) : MetadataItem(name) {

    /**
     * 从当前元数据项创建一个 [AggShieldRuleBuilder] 对象。
     *
     * @param cubeBuilder 立方体的构建器对象。
     * @param cmd         命令。
     * @return 当前元数据项对应的 [AggShieldRuleBuilder] 对象。
     */
    internal abstract fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder
}
