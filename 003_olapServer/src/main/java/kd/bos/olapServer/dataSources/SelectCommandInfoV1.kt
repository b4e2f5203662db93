/*
 * Variant of the select command that reuses the parent's lists and builder methods. Jackson
 * ignores the "top" and "excludeDynamicCalcResult" properties, so they are neither read from nor
 * written to JSON.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties("top","excludeDynamicCalcResult")
class SelectCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : SelectCommandInfo(dimensions, measures, filter) {

    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

}
