/*
 * Lets Jackson pick the concrete expression class from the JSON "type" field. For example,
 * {"type":"aggOprt",...} reads as AggExpression.
 */
package kd.bos.olapServer.dataSources

/**
 * The discriminator is written as an ordinary property named "type" next to the expression's own
 * fields.
 */
@com.fasterxml.jackson.annotation.JsonTypeInfo(
        use = com.fasterxml.jackson.annotation.JsonTypeInfo.Id.NAME,
        include = com.fasterxml.jackson.annotation.JsonTypeInfo.As.PROPERTY,
        property = "type"
)
/**
 * "multiAgg" maps to the V0 class and "multiAgg.v1" maps to the newer class, so both formats still
 * read.
 */
@com.fasterxml.jackson.annotation.JsonSubTypes(
        com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = FelLambdaExpression::class, name = "felExpress"),
        com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = JsLambdaExpression::class, name = "express"),
        com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = AggExpression::class , name = "aggOprt"),
        com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = MultiDimensionAggExpression::class , name = "multiAgg.v1"),
        com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = MultiDimensionAggExpressionV0::class , name = "multiAgg")
)
interface IExpressionItem {
}
