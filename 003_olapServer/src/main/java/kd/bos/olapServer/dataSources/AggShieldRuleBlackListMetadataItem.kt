/*
 * Holds a blacklist aggregation rule as a list of dimension names and checks it against a cube
 * builder before turning it into an AggShieldRuleBlackListBuilder. Jackson reads and writes the
 * list through the private field under "dimensions", while code uses dimensionList. createBuilder
 * rejects an empty or duplicated list, then any name the cube does not have, and only then copies
 * the name and items into a new builder.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.tools.Res

/**
 * 表示黑名单聚合规则元数据项。
 *
 */
class AggShieldRuleBlackListMetadataItem
/**
 * 初始化 [AggShieldRuleBlackListMetadataItem] 的新实例。
 *
 * @param name 规则的名称。
 */
constructor(name: String) : AggShieldRuleMetadataItem(name) {

    /**
     * 获取或设置一个值，该值表示哪些维不上聚合。
     */
    @JsonProperty("dimensions")
    private var _dimensionList: MutableList<String>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var dimensionList: MutableList<String>
        get() {
            // When JSON supplied no list, an empty one is created and stored, so the getter never
            // returns null and items added through it reach the serialized field.
            var list = this._dimensionList
            if (list == null) {
                list = ArrayList()
                this._dimensionList = list
            }
            return list
        }
        set(value) {
            _dimensionList = value
        }

    /**
     * 初始化 [AggShieldRuleBlackListMetadataItem] 的新实例，默认的规则名为空字符串。
     */
    constructor() : this("") {
    }

    /**
     * 从当前元数据项创建一个 [AggShieldRuleBuilder] 对象。
     *
     * @param cubeBuilder 立方体的构建器对象。
     * @param cmd         命令。
     * @return 当前元数据项对应的 [AggShieldRuleBuilder] 对象。
     */
    internal override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        // Duplicates are found case-insensitively: ["Year", "YEAR"] maps to a set of size 1
        // against a list of size 2, so it throws.
        return if (this.dimensionList.size == 0
                || this.dimensionList.map { x -> x.toUpperCase() }.toSet().size
                != this.dimensionList.size) {
            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_2, cmd)
        } else {
            val dimensions = cubeBuilder.dimensions
            for (i in this.dimensionList.indices) {
                val dimensionName = this.dimensionList[i]
                // Fails on the first name missing from the cube, reporting the cube name and that
                // name.
                if (!dimensions.contains(dimensionName)) {
                    throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_3, cubeBuilder.name, dimensionName, cmd)
                }
            }
            val ruleBuilder = AggShieldRuleBlackListBuilder()
            ruleBuilder.name = name
            ruleBuilder.items = dimensionList.toTypedArray()
            ruleBuilder
        }
    }
}
