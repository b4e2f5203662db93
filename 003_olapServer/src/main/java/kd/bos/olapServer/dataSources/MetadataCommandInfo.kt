/*
 * Carries one metadata change command as Jackson reads it. The creator constructor takes the six
 * core fields and turns an absent name, owner, properties map or item list into an empty value, so
 * callers never meet null there. The options after items are not in the constructor, so Jackson
 * assigns them after construction, and any option the JSON omits keeps its default. The raw
 * properties map is what gets serialized, and code reaches it through a PropertyBag built over
 * that map.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.metadata.OlapDataTypes

/**
 * 用于描述元数据修改命令的类。
 *
 * metadataType and action choose what is changed and how. ownerUniqueName names the owner, as
 * "cube", "cube.dimension" or "cube.dimension.member"; name and properties describe one item, and
 * items several. The flags default to false, dataType to object, as for a new measure.
 */
class MetadataCommandInfo @JsonCreator constructor(
        @JsonProperty("metadataType") metadataType: MetadataTypes,
        @JsonProperty("action") action: CommandTypes,
        @JsonProperty("ownerUniqueName") ownerUniqueName: String?,
        @JsonProperty("name") name: String?,
        @JsonProperty("properties") properties: HashMap<String, String>?,
        @JsonProperty("items") items: MutableList<MetadataItem>?
) : CommandInfo() {
    @JsonProperty("metadataType")
    val metadataType: MetadataTypes = metadataType
    @JsonProperty("action")
    val action: CommandTypes = action
    @JsonProperty("ownerUniqueName")
    val ownerUniqueName: String = ownerUniqueName ?: ""
    @JsonProperty("name")
    val name: String = name ?: ""

    /**
     * Kept private so JSON goes through this map while code uses the PropertyBag below; both are
     * set once, during construction.
     */
    @JsonProperty("properties")
    private val _properties: HashMap<String, String> = properties ?: hashMapOf()
    @get:JsonIgnore
    val properties: PropertyBag = PropertyBag(_properties)

    @JsonProperty("items")
    val items: MutableList<MetadataItem> = items ?: mutableListOf()

    /**
     * Unlike the string fields above, alias stays null when the JSON omits it.
     */
    @JsonProperty("alias")
    var alias: String? = null
    @JsonProperty("defaultMemberName")
    var defaultMemberName: String = ""
    @JsonProperty("allowNull")
    var allowNull: Boolean = false
    @JsonProperty("dimensionContinuousData")
    var dimensionContinuousData: Boolean = false
    @JsonProperty("dataType")
    var dataType: OlapDataTypes = OlapDataTypes.`object`
    @JsonProperty("preventDropCubeWhenRowExists")
    var preventDropCubeWhenRowExists: Boolean = false
    @JsonProperty("allowDropMemberWhenRowReferenced")
    var allowDropMemberWhenRowReferenced: Boolean = false
    @JsonProperty("allowDropMemberWithNullData")
    var allowDropMemberWithNullData: Boolean = false
}
