/*
 * Base for expression items made of a left member, a list of right members and an expression text.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The parameter and getter annotations map the properties to the JSON names "leftMember",
 * "rightMembers" and "expression" for both reading and writing.
 */
abstract class LambdaExpression @JsonCreator constructor(
        @JsonIgnore
        @param:JsonProperty("leftMember")
        @get:JsonProperty("leftMember")
        var expressLeft: String,
        @param:JsonProperty("rightMembers")
        @get:JsonProperty("rightMembers")
        @JsonIgnore
        var expressRight: MutableList<String>,
        @JsonIgnore
        @param:JsonProperty("expression")
        @get:JsonProperty("expression")
        var expression: String
): IExpressionItem {
}
