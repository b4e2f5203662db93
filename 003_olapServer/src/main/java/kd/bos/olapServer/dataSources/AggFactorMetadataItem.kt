/*
 * Metadata item with an optional id and an aggregation operator that defaults to PLUS. Jackson
 * reads and writes the operator through the private nullable field.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators

class AggFactorMetadataItem @JsonCreator constructor(@JsonProperty("id") var id: String?, @JsonProperty("name") name: String) : MetadataItem(name) {
    constructor(id: String?, name: String, aggOperator: AggOperators) : this(id, name) {
        this.aggOperator = aggOperator
    }
    constructor(name: String, aggOperator: AggOperators) : this(null, name, aggOperator)

    @JsonProperty("aggOperator")
    private var _aggOperator: AggOperators? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var aggOperator: AggOperators
        get() {
            var rt = this._aggOperator
            if (rt == null) {
                rt = AggOperators.PLUS
            }
            return rt
        }
        set(value) {
            // PLUS is kept as null and the getter maps null back to PLUS, so an item whose JSON
            // has no operator reads as PLUS.
            _aggOperator = if (value == AggOperators.PLUS) null else value
        }

    override fun toString(): String {
        // Prints the name and id in brackets, followed by the operator.
        return "[" + this.name + ':' + this.id + ']' + this.aggOperator
    }
}
