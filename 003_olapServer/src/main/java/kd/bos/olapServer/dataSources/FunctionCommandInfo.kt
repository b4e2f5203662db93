/*
 * Describes a function command by its name plus string parameters. Jackson fills the parameters
 * from the "parameters" map.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.common.PropertyBag

class FunctionCommandInfo(
    @JsonProperty("name") public val name:String
) : CommandInfo() {

    @JsonProperty("parameters")
    private var _parameters: HashMap<String,String>? = null

    /**
     * Built once, on first access. A missing map is replaced by an empty one before it is wrapped,
     * so callers never get null. The bag is fixed to whatever map existed at that first access.
     */
    @get:JsonIgnore
    val parameters: PropertyBag by lazy {
        if (_parameters == null) {
            _parameters = hashMapOf<String,String>()
        }

        PropertyBag(_parameters!!)
    }
}
