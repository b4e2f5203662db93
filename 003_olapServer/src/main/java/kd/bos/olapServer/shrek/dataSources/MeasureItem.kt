/*
 * A Jackson-built pair of a measure name and its OlapDataTypes value, read from the JSON
 * properties "name" and "dataType".
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.OlapDataTypes

class MeasureItem @JsonCreator constructor(@param:JsonProperty("name")
                                           var name: String, @param:JsonProperty("dataType")
                                           val dataType: OlapDataTypes)
