/*
 * Implements ScriptContext by splitting storage. Reader, writers, scope list and engine-scope
 * bindings come from a wrapped engine context, while global-scope bindings are held per instance.
 * JavaScriptBuiltin wraps one shared engine context with each caller's bindings. As a result,
 * engine-scope attributes are seen by every such context, while global-scope ones are seen only by
 * this one. Name lookups without a scope try the engine scope first.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.io.Reader
import java.io.Writer

import javax.script.Bindings
import javax.script.ScriptContext

class JavaScriptContext(
    private var engineContext: ScriptContext,
    private var globalScope: Bindings?
) : ScriptContext {
    //实现脚本引擎获取engine scope唯一入口
    private var engineScope = engineContext.getBindings(ScriptContext.ENGINE_SCOPE)

    override fun setWriter(writer: Writer?) { engineContext.writer = writer }
    override fun getWriter(): Writer = engineContext.writer
    override fun getErrorWriter(): Writer = engineContext.errorWriter
    override fun setErrorWriter(writer: Writer?) { engineContext.errorWriter = writer }
    override fun getReader(): Reader = engineContext.reader
    override fun setReader(reader: Reader) { engineContext.reader = reader }
    override fun setBindings(bindings: Bindings?, scope: Int) {
        when (scope) {
            ScriptContext.ENGINE_SCOPE ->
                if (bindings == null) {
                    throw NullPointerException("Engine scope cannot be null.")
                } else {
                    // This also replaces the engine bindings on the wrapped context, so every
                    // other context sharing it sees the new bindings too.
                    engineContext.setBindings(bindings, scope)
                    engineScope = bindings
                }

            // The global bindings may be set to null; global-scope reads then return null and
            // writes do nothing, instead of failing.
            ScriptContext.GLOBAL_SCOPE ->
                globalScope = bindings

            else ->
                throw IllegalArgumentException("Invalid scope value.")
        }
    }

    override fun getBindings(scope: Int): Bindings? {
        return when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope

            ScriptContext.GLOBAL_SCOPE -> globalScope

            else ->
                throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun setAttribute(name: String?, value: Any?, scope: Int) {
        checkName(name)
        when (scope) {
            ScriptContext.ENGINE_SCOPE ->
                engineScope[name] = value
            ScriptContext.GLOBAL_SCOPE ->
                globalScope?.put(name, value)
            else ->
                throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun getAttribute(name: String?, scope: Int): Any? {
        checkName(name)
        return when (scope) {
            ScriptContext.ENGINE_SCOPE ->
                engineScope[name]
            ScriptContext.GLOBAL_SCOPE ->
                globalScope?.get(name)
            else ->
                throw IllegalArgumentException("Illegal scope value.")
        }
    }

    /**
     * An engine-scope entry hides a global one with the same name; a name found in neither scope
     * returns null.
     */
    override fun getAttribute(name: String?): Any? {
        checkName(name)

        if (engineScope.containsKey(name)) {
            return getAttribute(name, ScriptContext.ENGINE_SCOPE)
        } else if (globalScope != null && globalScope!!.containsKey(name)) {
            return getAttribute(name, ScriptContext.GLOBAL_SCOPE)
        }
        return null
    }

    override fun removeAttribute(name: String?, scope: Int): Any? {
        checkName(name)

        return when(scope) {
            ScriptContext.ENGINE_SCOPE ->
                engineScope.remove(name)
            ScriptContext.GLOBAL_SCOPE ->
                globalScope?.remove(name)
            else ->
                throw IllegalArgumentException("Illegal scope value.")
        }
    }

    /**
     * Uses the same engine-first order as getAttribute and returns -1 when the name is in neither
     * scope.
     */
    override fun getAttributesScope(name: String?): Int {
        checkName(name)
        return when{
            engineScope.containsKey(name) ->
                ScriptContext.ENGINE_SCOPE
            globalScope!= null && globalScope!!.containsKey(name) ->
                ScriptContext.GLOBAL_SCOPE
            else ->
                -1
        }
    }

    override fun getScopes(): List<Int> {
        return engineContext.scopes
    }

    companion object{
        private fun checkName(name: String?) {
            if (name != null) {
                // An empty name fails with IllegalArgumentException; a null name passes this check
                // and is left to the bindings to handle.
                require(!name.isEmpty()) { "name cannot be null or empty" }
            }
        }
    }

}
