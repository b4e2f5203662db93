/*
 * Turns a throwable into a message and a flat list of trace lines that can be serialized.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class ExceptionInfo @JsonCreator constructor(
        @JsonProperty("errorMsg")
        val errorMsg: String,
        @JsonProperty("stackTrace")
        val stackTrace: ArrayList<String>
) {
    /**
     * errorMsg is the top throwable's message, or "" when that is null. The loop walks the cause
     * chain. For each throwable it adds one header line, "class <name>: <message>", then one line
     * per stack frame. One exception with two frames and a cause with three frames gives 2+5=7
     * lines.
     */
    constructor(e: Throwable) : this(e.message ?: "", arrayListOf()) {
        var ex: Throwable? = e
        while (ex != null) {
            stackTrace.add("" + ex.javaClass + ": " + ex.getLocalizedMessage())
            for (stackTraceElement in ex.getStackTrace())
                stackTrace.add("" + stackTraceElement)

            ex = ex.cause
        }
    }
}
