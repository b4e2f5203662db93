/*
 * Lets Jackson read and write lambdas polymorphically by a "type" property, where "aggLambda"
 * selects AggLambda.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = AggLambda::class, name = "aggLambda"))
interface ILambda
