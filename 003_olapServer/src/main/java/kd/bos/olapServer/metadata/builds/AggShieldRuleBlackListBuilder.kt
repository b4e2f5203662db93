/*
 * Builds a black-list aggregation shield rule, storing its name and the list of shielded dimension
 * names in an XObject and turning them into a BlackList against a dimension collection.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

internal class AggShieldRuleBlackListBuilder(x: XObject):AggShieldRuleBuilder(x) {

    /**
     * Kept as a JSON string in ITEMS_FIELD; each read parses a new array, so changing an element
     * of the returned array is not stored until the whole array is assigned back.
     */
    var items: Array<String>
        get() = JsonHelper.mapper.readValue(x.getValue(ITEMS_FIELD) as String, Array<String>::class.java)
        set(value){x.setValue(ITEMS_FIELD, JsonHelper.mapper.writeValueAsString(value))}

    override fun build(dimensions:DimensionCollection): AggShieldRule {
        // A rule with no items is rejected, with the rule name in the message.
        if (this.items.isEmpty())
            throw Res.getNotSupportedException(Res.AggShieldRuleBlackListBuilderException_1 , name)
        return BlackList.buildBlackList(this.x.id, this.name, this.items, dimensions)
    }

    @JsonCreator
    internal constructor() :this(XObject()){
        AggShieldRuleBuilder.select(this)
    }


    @JsonIgnore
    constructor(name: String) : this(){
        this.name = name
    }


    constructor(source: BlackList) :this(XObject()) {
        XObject.loading(x,source.xId){
            AggShieldRuleBuilder.select(this)
            name = source.name
            // Only the names of the shielded dimensions are kept.
            items = source.shieldDimensions.map { it.name }.toTypedArray()
        }
    }



    companion object {
        val ITEMS_FIELD = XSystemFieldContainer.registerStringField("items", 401)
    }
}
