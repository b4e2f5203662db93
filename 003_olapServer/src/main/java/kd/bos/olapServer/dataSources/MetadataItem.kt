package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.common.PropertyBag

/**
 * 表示元数据命令中的一个元数据项：名称及其属性。
 *
 * The "type" property picks the item class; an item without it is read as a member item. The
 * aggregation shield rule items are named on [AggShieldRuleMetadataItem].
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = MemberMetadataItem::class)
@JsonSubTypes(
        JsonSubTypes.Type(value = MemberMetadataItem::class, name = "member.v1"),
        JsonSubTypes.Type(value = AggFactorMetadataItem::class, name = "aggFactor.v1"),
        JsonSubTypes.Type(value = AggShieldRuleMetadataItem::class))
abstract class MetadataItem(var name: String) {

    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * Reads and writes the "properties" map, which is created on first use.
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy {
        var map = _properties
        if (map == null) {
            map = hashMapOf()
            _properties = map
        }
        PropertyBag(map)
    }
}
