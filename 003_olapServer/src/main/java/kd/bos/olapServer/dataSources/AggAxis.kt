/*
 * Describes an aggregation axis for JSON exchange: a main dimension name, a list of AggExpression
 * items and a list of fixed member names. The lists are serialized through the private fields. The
 * public getters create an empty list on first access, so callers never see null even when the
 * JSON omitted them.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggAxis {
    @JsonProperty("mainDimName")
    var mainDimensionName: String? = null
    @JsonProperty("expressionItems")
    private var _expressionItems: MutableList<AggExpression>? = null
    @get:JsonIgnore
    val expressionItems: MutableList<AggExpression>
        get() {
            var rt = _expressionItems
            if (rt == null) {
                rt = ArrayList()
                _expressionItems = rt
            }
            return rt
        }

    /**
     * Returns this so that calls can be chained.
     */
    fun addExpressionItem(expressionItem: AggExpression): AggAxis {
        expressionItems.add(expressionItem)
        return this
    }

    @JsonProperty("fixedMembers")
    private var _fixedMembers: MutableList<String>? = null
    @get:JsonIgnore
    val fixedMembers: MutableList<String>
        get() {
            var rt = _fixedMembers
            if (rt == null) {
                rt = ArrayList()
                _fixedMembers = rt
            }
            return rt
        }

    fun addFixedMember(member: String): AggAxis {
        fixedMembers.add(member)
        return this
    }
}
