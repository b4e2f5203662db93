/*
 * Evaluates a JavaScript expression against the ScriptContext held by the computing scope. On
 * Nashorn the expression is compiled once. It is evaluated from source when there is no compiled
 * script or when the compiled result is null.
 */
package kd.bos.olapServer.computingEngine

import javax.script.CompiledScript
import javax.script.ScriptContext
import javax.script.ScriptEngine
import org.openjdk.nashorn.api.scripting.NashornScriptEngine
import kd.bos.olapServer.computingEngine.batchTasks.ComputingScope

internal class JsExpressionComputingUnit
constructor(lambda: String, target: OverrideData, factors: IFactorCollection, private val scriptEngine: ScriptEngine, computeMode: ComputeMode)
    : ExpressionComputingUnit(lambda, target, factors, computeMode) {
    private val _compiledScript: CompiledScript?

    init {
        _compiledScript = if (scriptEngine is NashornScriptEngine) scriptEngine.compile(lambda) else null
    }

    override fun execute(scope: IComputingScope): Any? {
        // The cast throws unless the scope holds a ScriptContext at this index.
        val jsContext = scope.getInternalVariable(ComputingScope.JsComputingContext_Index) as ScriptContext
        return if (_compiledScript != null) _compiledScript.eval(jsContext)
                ?: scriptEngine.eval(lambda, jsContext) else scriptEngine.eval(lambda, jsContext)
    }

}
