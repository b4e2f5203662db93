/*
 * Describes a query result as lists of dimension and measure items, which Jackson fills through
 * the annotated constructor. The setters copy a given list's contents into the existing list
 * instead of replacing it, and the add methods append one item at a time.
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

/**
 * 查询结果的元数据.
 */
class SelectMetaData @JsonCreator constructor(@param:JsonProperty("dimensions")
                                              @field:JsonIgnore
                                              val dimensions: ArrayList<DimensionItem>, @param:JsonProperty("measures")
                                              @field:JsonIgnore
                                              val measures: ArrayList<MeasureItem>) {
    constructor() : this(ArrayList<DimensionItem>(), ArrayList<MeasureItem>())

    fun setDimensions(list: ArrayList<DimensionItem>) {
        // The identity check is needed: if list were this same object, clear would empty it before
        // addAll copied from it.
        if (list !== dimensions) { dimensions.clear(); dimensions.addAll(list) }
    }

    fun setMeasures(list: ArrayList<MeasureItem>) {
        if (list !== measures) { measures.clear(); measures.addAll(list) }
    }

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItem) {
        this.dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureItem: MeasureItem) {
        this.measures.add(measureItem)
    }
}
