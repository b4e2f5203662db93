/*
 * Implements getThreadTraces, a diagnostic function that dumps the stack of every live JVM thread
 * as one text block. Thread.getAllStackTraces supplies a snapshot map. Each live thread adds a
 * header line with its name, id and state, then one tab-indented line per frame. The text is
 * returned under the key "result", as declared in functionInfo.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class ThreadTracesFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getThreadTraces"

    override val description: String
        get() = Res.threadTracesFunctionExecutor_Description

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, supportOlapLevel = true, supportCubeLevel = false).addResult(FunctionInfo.ResultItem("result", null, FunctionInfo.TypeString))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val allStackTraces = Thread.getAllStackTraces()
        val sb = StringBuilder()
        for ((thread, stackTraces) in allStackTraces) {
            if (thread.isAlive) {
                sb.appendln("${thread.name} [${thread.id}]: ${thread.state.name}")
                for (trace in stackTraces) {
                    sb.appendln("\t$trace")
                }
            }
            // The blank separator line is appended for dead threads too, so a dead thread leaves
            // an empty line.
            sb.appendln()
        }
        return PropertyBag().also { it["result"] = sb.toString() }
    }
}
