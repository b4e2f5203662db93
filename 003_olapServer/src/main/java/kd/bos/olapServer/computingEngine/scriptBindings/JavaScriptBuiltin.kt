/*
 * Exposes the ScriptBuiltin helpers and the scope's cell lookup to JavaScript. Each instance wraps
 * one computing scope. registerFunctions defines global JavaScript functions that forward to
 * whatever object is bound as __builtin__, so that binding must be a JavaScriptBuiltin for the
 * calls to resolve. createJsContext pairs one engine context, shared by all callers, with
 * per-evaluation bindings as the global scope.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.ScriptEngine
import javax.script.SimpleScriptContext

import kd.bos.olapServer.computingEngine.IComputingScope

/**
 * @Description : Js的公共函数入口
 */
class JavaScriptBuiltin(private val scope: IComputingScope) {

    fun decimal(value: Any?) : Any? = ScriptBuiltin.decimal(value)

    open fun abs(value: Any?): Any? = ScriptBuiltin.abs(value)

    /**
     * Unlike the Fel value function, this does no argument count or type check; the string goes
     * straight to the scope.
     */
    open fun getValue(dimAndMembers : String) = scope.getValue(dimAndMembers)

    open fun isEmpty(value : Any?)  = ScriptBuiltin.isEmpty(value)

    open fun round(value : Any?, digits : Int) = ScriptBuiltin.round(value, digits)

    companion object{
        // A single context for every caller. Whatever registerFunctions leaves in its engine scope
        // is visible to every context built by createJsContext, because they all read and write
        // those same engine bindings.
        private val engineContext : SimpleScriptContext = SimpleScriptContext()
        fun createJsContext(binding: Bindings) : ScriptContext{
            return JavaScriptContext(JavaScriptBuiltin.engineContext, binding)
        }

        private fun getEngineContext() : SimpleScriptContext{
            return JavaScriptBuiltin.engineContext
        }

        fun registerFunctions(engine: ScriptEngine) {
            // value and v are the same forward, matching the Fel aliases.
            val js = """
                        function decimal (c){ return __builtin__.decimal(c); }
                        function abs (c){ return __builtin__.abs(c); }
                        function value (c){ return __builtin__.getValue(c); }
                        function v (c){ return __builtin__.getValue(c); }
                        function isEmpty(c){ return __builtin__.isEmpty(c); }
                        function round(v,d){ return __builtin__.round(v,d); }
        """.trimIndent()
            engine.eval(js, JavaScriptBuiltin.getEngineContext())
        }
    }
}
