package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.StringValidator

/**
 * 度量值
 *
 * @property xId 编号
 * @property Name 名称
 * @property aliases 别名集合
 * @property Position 位置
 * @property AllowNull 是否允许Null
 * @property DataType 数据类型
 * @property IsList 是否为数组
 * @property DataFormat 数据格式
 */
class Measure(
    xId: Int,
    override val name: String, override
    val aliases: Collection<String>,
    internal val position: Int,
    val allowNull: Boolean,
    val dataType: OlapDataTypes,
    val isList: Boolean,
    val dataFormat: String
) : AbstractMetadata(xId), IMetadataItem, IAliasedItem {
    init {
        // 校验名称，DataFormat不能为空
        StringValidator.validate(name)
        require(dataFormat.isNotEmpty())
        // 如果是数组的时候，AllowNull必须为true
        if (isList) {
            require(allowNull)
        }
    }
    override fun toString(): String = "Measure[$position]:$name (DataType=$dataType,IsList=$isList,AllowNull=$allowNull)"
}
