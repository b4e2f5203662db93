/*
 * Builds the select command that Jackson reads for distinct queries. It adds no fields to
 * SelectCommandInfo, so only the type sets it apart.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class DistinctSelectCommandInfo @JsonCreator private constructor(
        @JsonProperty("dimensions") dimensions:MutableList<String>,
        @JsonProperty("measures") measures:MutableList<String>,
        @JsonProperty("filter") filter: MutableList<DimensionFilterItem>
) : SelectCommandInfo(dimensions, measures, filter) {


    /**
     * Starts with empty dimension, measure and filter lists.
     */
    constructor() : this(mutableListOf<String>(), mutableListOf<String>(), mutableListOf<DimensionFilterItem>())

}
