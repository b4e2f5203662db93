/*
 * Builds a JsExpressionComputingUnit from a JsLambdaExpression. The left side becomes the target,
 * and each right-side factor is registered under its own text. OverrideData is reused through the
 * base parser's cache.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension

internal class JsLambdaExpressionParser(cube: Cube, mainDimension: Dimension?) : LambdaExpressionParser<JsLambdaExpression, JsExpressionComputingUnit>(cube, mainDimension) {

    override fun parse(item: JsLambdaExpression): JsExpressionComputingUnit {
        val mode = ComputingHelper.getComputeMode(item.expression)
        val target = getOrCreateOverrideData(item.expressLeft)
        val collection = FactorCollection()
        for (factor in item.expressRight)
            collection.registerAlias(factor, getOrCreateOverrideData(factor))
        // Every unit uses the single shared script engine.
        return JsExpressionComputingUnit(item.expression, target, collection, ComputingCommandExecutor.jsScriptEngine, mode)
    }
}
