/*
 * Builds a lambda expression that JSON marks with type "felExpress".
 */
package kd.bos.olapServer.dataSources

class FelLambdaExpression(
        expressLeft: String,
        expressRight: MutableList<String>,
        expression: String
) : LambdaExpression(expressLeft, expressRight, expression) {
    /**
     * Empty defaults for creating the object without arguments.
     */
    constructor() : this("", mutableListOf(), "") {
    }
}
