/*
 * Exposes cube members to a script engine as variables: names found in the member collection read
 * their value from the computing scope, and the reserved builtin name returns a helper bound to
 * that scope.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import javax.script.SimpleBindings

import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.metadata.MemberCollection

class JavaScriptObjectBindings(private val members: MemberCollection?, private val scope: IComputingScope)  : SimpleBindings() {

    override fun get(key: String?): Any? {
        // Members are looked up first, so a member name hides the builtin and any map entry with
        // the same key.
        if (members != null && key != null) {
            val member = members.tryGet(key)
            if (member != null)
                return scope.getValue(member)
        }

        if (key == ScriptBuiltin.builtin)
            return builtin

        return super.get(key)
    }


    override fun containsKey(key: String?): Boolean {
        if (members != null && key != null && members.contains(key))
            return true

        if (key == ScriptBuiltin.builtin)
            return true

        return super.containsKey(key)
    }

    override fun remove(key: String?): Any? {
        return super.remove(key)
    }

    private val builtin = JavaScriptBuiltin(scope)
}
