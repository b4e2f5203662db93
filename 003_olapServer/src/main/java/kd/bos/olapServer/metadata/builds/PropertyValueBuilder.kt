/*
 * Presents a name/value string pair held in two system fields of an XObject, usable as a named
 * entry in builder collections. It can start empty, from a given pair, or as a copy of an existing
 * PropertyValueItem.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.metadata.PropertyValueItem
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class PropertyValueBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("name", 551)
        val VALUE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("value", 552)
    }

    constructor() : this(XObject())

    constructor(name: String, value: String) : this() {
        this.name = name
        this.value = value
    }

    /**
     * JsonIgnore keeps Jackson from using this constructor as a creator.
     */
    @JsonIgnore
    constructor(source: PropertyValueItem) : this() {
        // The copy is filled inside XObject.loading under the source's xId, instead of by plain
        // setter calls as in the pair constructor.
        XObject.loading(x, source.xId) {
            name = source.name
            value = source.value
        }
    }

    /**
     * Both properties read and write straight through x, and the builder keeps no copy of either
     * value.
     */
    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    var value: String
        get() = x.getValue(VALUE_FIELD) as String
        set(value) {
            x.setValue(VALUE_FIELD, value)
        }
}
