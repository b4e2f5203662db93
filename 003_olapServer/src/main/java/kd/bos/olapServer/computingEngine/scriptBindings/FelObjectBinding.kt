/*
 * Serves as the Fel evaluation context for one computing scope. A name that matches a member in
 * members is read live from the scope. Any other name falls back to a local map of script
 * variables. Writes only ever go to that map and are refused for member names, so a script cannot
 * shadow a member. The scope itself is stored in the map under ScriptBuiltin.builtin, where the
 * Fel builtin functions look for it.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res
import com.greenpineyu.fel.context.FelContext
import com.greenpineyu.fel.context.Var

/**
 * @Description : 用于从IComputingScope获取字段数据
 */
class FelObjectBinding(private val members : MemberCollection?,private val scope: IComputingScope) : FelContext{

    private val felVarMap: MutableMap<String,Var> = HashMap()
    /**
     * Must stay below felVarMap's initializer: set writes into that map, which would still be null
     * if this block ran first. It throws if the builtin key is itself a member name.
     */
    init {
        this[ScriptBuiltin.builtin] = scope
    }

    operator fun get(factor: Factor): Any? {
        return this.scope.getValue(factor)
    }

    /**
     * Members win over script variables of the same name, and an unknown name yields null rather
     * than an error.
     */
    override fun get(name: String?): Any? {
        if (members != null && name != null) {
            val mem = members.tryGet(name)
            if (mem != null)
                return scope.getValue(mem)
        }

        val felVar = felVarMap[name]
        if (felVar != null)
            return felVar.value

        return null
    }

    override operator fun set(name: String, value: Any){
        if (members != null && members.contains(name)) {
            throw Res.getRuntimeException(Res.FelObjectBindingException_1, name)
        }
        felVarMap[name] = Var(name, value)
    }

    override fun getVar(name: String?): Var? {
        if (members != null && name != null) {
            val mem = members.tryGet(name)
            if (mem != null)
                return Var(name, scope.getValue(mem))
        }
        return felVarMap[name]
    }

    override fun setVar(variable: Var) {
        if(members != null && members.contains(variable.name)){
            throw Res.getRuntimeException(Res.FelObjectBindingException_1, variable.name)
        }
        felVarMap[variable.name] = variable
    }
}
