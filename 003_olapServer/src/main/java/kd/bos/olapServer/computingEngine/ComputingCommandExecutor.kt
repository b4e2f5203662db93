/*
 * Turns a computing command's lambda expressions into computing units and runs the command's batch
 * work through ComputingTaskBuilder. getComputingUnit resolves the optional main dimension from
 * the cube metadata, then picks the Fel or JavaScript parser by the expression's runtime type.
 * Both script engines are lazy companion values shared by every executor.
 */
package kd.bos.olapServer.computingEngine

import javax.script.ScriptEngine
import javax.script.ScriptEngineManager

import kd.bos.olapServer.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer.computingEngine.scriptBindings.FelScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import com.greenpineyu.fel.FelEngine
import com.greenpineyu.fel.FelEngineImpl
import com.greenpineyu.fel.security.RegexSecurityMgr

class ComputingCommandExecutor(private val command: ComputingCommandInfo,
                               private val olapWorkspace: OlapWorkspace,
                               private val cubeWorkspace: CubeWorkspace) {

    /**
     * An empty mainDimName leaves mainDimension null, so both parsers can be handed a null
     * dimension. Any LambdaExpression subtype other than the two handled here raises a
     * not-supported exception naming that subtype.
     */
    fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val cubeDef = cubeWorkspace.metadata
        var mainDimension: Dimension? = null
        val mainDimName = command.mainDimName
        if (mainDimName.isNotEmpty()) {
            mainDimension = cubeDef.dimensions[mainDimName]
        }
        return when (item) {
            is FelLambdaExpression -> FelLambdaExpressionParser(cubeDef, mainDimension).parse(item)
            is JsLambdaExpression -> JsLambdaExpressionParser(cubeDef, mainDimension).parse(item)
            else -> throw Res.getNotSupportedException(Res.computingCommandExecutorException_2, item::class.java.simpleName)
        }
    }

    fun run() {
        // A command with no expression items does no work and never creates the task builder.
        if (command.expressionItems.isEmpty())
            return

        val batchExecutor = ComputingTaskBuilder(command, olapWorkspace, cubeWorkspace)
        // use closes the builder after run returns or throws.
        batchExecutor.use { executor -> executor.run() }
    }

    companion object {
        /**
         * Built on first access only; the JavaScript builtins are registered before the engine is
         * returned.
         */
        internal val jsScriptEngine: ScriptEngine by lazy {
            val manager = ScriptEngineManager()
            val js = manager.getEngineByName("nashorn")
            JavaScriptBuiltin.registerFunctions(js)
            js
        }
        /**
         * Also built once on first use; the regex security manager and the Fel builtins are
         * installed before any caller gets the engine.
         */
        internal val felScriptEngine: FelEngine by lazy {
            val felEngine = FelEngineImpl()
            val allowSet = HashSet<String>()
            allowSet.add("__avoid_empty__")
            felEngine.securityMgr = RegexSecurityMgr(allowSet, null)
            FelScriptBuiltin.registerFunctions(felEngine)
            felEngine
        }
    }
}
