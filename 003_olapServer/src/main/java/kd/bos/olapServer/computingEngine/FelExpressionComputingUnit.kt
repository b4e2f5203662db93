/*
 * Evaluates one parsed Fel expression against the Fel context that the computing scope keeps as an
 * internal variable.
 */
package kd.bos.olapServer.computingEngine

import com.greenpineyu.fel.FelEngine
import com.greenpineyu.fel.context.FelContext
import com.greenpineyu.fel.parser.FelNode
import kd.bos.olapServer.computingEngine.batchTasks.ComputingScope

internal class FelExpressionComputingUnit(lambda: String, node: FelNode?, target: OverrideData, override val factors: IFactorCollection, scriptEngine: FelEngine, computeMode: ComputeMode) :
        ExpressionComputingUnit(lambda, target, factors, computeMode) {

    private val _node : FelNode

    override fun execute(scope: IComputingScope): Any? {
        // internal variable slot 1 holds the Fel context
        val bindings = scope.getInternalVariable(ComputingScope.FelComputingContext_Index) as FelContext
        return _node.eval(bindings)
    }

    init {
        // A node already produced by the parser is reused as is. Without one, the lambda text is
        // parsed once here, so execute never parses.
        _node = node ?: scriptEngine.parse(lambda)
    }
}
