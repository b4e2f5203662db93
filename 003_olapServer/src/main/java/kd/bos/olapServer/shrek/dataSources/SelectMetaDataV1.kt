/*
 * Result metadata in the V1 form, built by Jackson from "dimensions", a list of DimensionItemV1
 * entries with member names, and from "measures", a plain list of measure names. The no-argument
 * constructor starts both lists empty, and the add methods append to them, so an instance can also
 * be built in code.
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class SelectMetaDataV1 @JsonCreator constructor(@param:JsonProperty("dimensions")
                                                @field:JsonIgnore
                                                val dimensions: ArrayList<DimensionItemV1>, @param:JsonProperty("measures")
                                                @field:JsonIgnore
                                                val measures: ArrayList<String>) {

    constructor() : this(ArrayList<DimensionItemV1>(), ArrayList<String>())

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItemV1) {
        this.dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureName: String) {
        this.measures.add(measureName)
    }
}
