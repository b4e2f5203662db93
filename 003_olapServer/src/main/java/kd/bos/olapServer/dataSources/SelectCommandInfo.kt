/*
 * Holds a select request as a JSON-bindable command: dimension names, measure names and filter
 * items, plus a row limit and two optional flags. Jackson builds it through the annotated
 * constructor, where any missing list becomes a fresh empty mutable list, so the three lists are
 * never null afterwards. The builder methods append to those lists and return the same instance,
 * so calls can be chained. Each flag is stored in a nullable backing field and exposed as a
 * non-null Boolean that reads as false when unset.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

open class SelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : CommandInfo() {
    @JsonProperty("dimensions")
    var dimensions: MutableList<String> = dimensions ?: mutableListOf()
    @JsonProperty("measures")
    var measures: MutableList<String> = measures ?: mutableListOf()
    @JsonProperty("filter")
    var filter: MutableList<DimensionFilterItem> = filter ?: mutableListOf()


    @JsonProperty("top")
    var top: Long = 0



    /**
     * Serialized backing field for the flag; null means unset and is read as false.
     */
    @JsonProperty("excludeDynamicCalcResult")
    private var _excludeDynamicCalcResult: Boolean? = null

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeDynamicCalcResult: Boolean
        get() = _excludeDynamicCalcResult ?: false
        set(value) {
            // false is stored as null
            _excludeDynamicCalcResult = if (value) { true} else { null }
        }

    /**
     * Unlike the flag above, the setter stores the value as given, so setting false keeps an
     * explicit false.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            _includeDynamicMemberWhenNullFilter = value
        }

    /**
     * Appends in call order without removing duplicates; an empty vararg leaves the list
     * unchanged.
     */
    fun addDims(vararg dims:String): SelectCommandInfo {
        if(dims.isNotEmpty()) {
            dimensions.addAll(dims)
        }
        return this
    }

    fun addMeasures(vararg measures:String): SelectCommandInfo {
        if(measures.isNotEmpty()){
            this.measures.addAll(measures)
        }
        return this
    }

    /**
     * Delegates to DimensionFilterItem.addFilter on this instance's filter list, which decides how
     * the name and values are stored.
     */
    fun addFilter(filterName:String,vararg filterValue:String):SelectCommandInfo{
        DimensionFilterItem.addFilter(filter,filterName,filterValue)
        return this
    }

    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

}
