/*
 * Pairs a member name with an operator symbol, forming one right-hand term of an AggExpression.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggPair @JsonCreator constructor(@JsonProperty("name") var name: String, @JsonProperty("aggOprt") var aggOprt: String)
