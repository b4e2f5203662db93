/*
 * Adds to a metadata item its aggregation factors, its storage type and its aggregation shield
 * rule. The last two live in the inherited properties as strings.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.metadata.MemberStorageTypes

class MemberMetadataItem (
        name: String
): MetadataItem(name) {
    constructor() : this("") {

    }

    /**
     * The only factors state serialized, under "factors". The getters below are ignored by JSON.
     */
    @JsonProperty("factors") private var _factors: MutableList<AggFactorMetadataItem>? = null
    /**
     * Returns the raw list, null included, so callers can tell missing factors apart from an empty
     * list.
     */
    @get:JsonIgnore val factorsResult: MutableList<AggFactorMetadataItem>?
        get() = _factors

    @get:JsonIgnore var factors: MutableList<AggFactorMetadataItem>
        get() {
            if(_factors == null) {
                _factors = mutableListOf<AggFactorMetadataItem>();
            }

            return _factors!!
        }

        set(value)  {
            _factors = value
        }

    /**
     * Replaces the list outright, like the setter.
     */
    fun repairFactors(newFactors: MutableList<AggFactorMetadataItem>) {
        _factors = newFactors;
    }


    /**
     * Reads and writes the code kept under storageTypeKey. Stored is written as an empty code, and
     * every other type writes its own code.
     */
    @get:JsonIgnore var storageType: MemberStorageTypes
        get() =  MemberStorageTypes.codeToStorageType(properties.get(Companion.storageTypeKey))
        set(value) {
            // Stored members keep an empty code
            if(value == MemberStorageTypes.Stored)
                properties.set(Companion.storageTypeKey,"")
            else
                properties.set(Companion.storageTypeKey, value.code!!)
        }

    @get:JsonIgnore var memberAggShieldRule : String
    get() {
        // A missing "aggShieldRule" entry reads as an empty string.
        val shieldRule = properties.get("aggShieldRule")
        return shieldRule
    }
    set(value) {
        properties.set("aggShieldRule",value)
    }

    companion object {
        const val storageTypeKey = "storageType"
    }
}
