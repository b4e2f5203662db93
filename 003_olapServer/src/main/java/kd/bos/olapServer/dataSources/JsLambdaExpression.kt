/*
 * Builds a lambda expression that JSON marks with type "express".
 */
package kd.bos.olapServer.dataSources

class JsLambdaExpression(
        expressLeft: String,
        expressRight: MutableList<String>,
        expression: String) : LambdaExpression(expressLeft,expressRight,expression) {
    /**
     * Empty defaults for creating the object without arguments.
     */
    constructor() : this("", mutableListOf(), "") {
    }
}
