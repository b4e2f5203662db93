/*
 * Base of the HTTP executors: a subclass supplies the command text, the action name and
 * executeCore, and execute wraps that call with the request's extended properties, tracing and
 * error handling. The cube name and session are fixed once per request, when the executor is
 * built.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.OlapTrace
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.dataSources.ExceptionInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.storages.plugins.CommandExtendContext
import kd.bos.olapServer.tools.JsonHelper

/**
 * Runs one HTTP command: the cube comes from the "cubeName" header, the command's extended properties
 * (its "extProperties" JSON object) are pushed into OlapContext as CommandExtendContext, and executeCore's
 * result, or the error, is written to the response.
 */
abstract class HttpCommandExecutor(val request: HttpServletRequest, val response: HttpServletResponse,
                                   val currentServer: HttpOlapServer) {
    val server: OlapServer get() = currentServer.olapServer
    /**
     * A request without the header gets the empty cube name.
     */
    val cubeName: String = request.getHeader("cubeName") ?: ""
    val session: OlapSession = OlapSession(cubeName)
    /**
     * A getter, so each read asks the engine again; read after a change, it reflects that change.
     */
    val transactionVersion: Long get() = server.getTransactionVersion(cubeName)

    abstract fun getCommandStr(): String
    abstract fun getCmdName(): String?
    abstract fun getAction(): String
    open fun isSupportedCancel(): Boolean = false

    /** Returns the text written to the response, or null when the executor wrote the response itself. */
    abstract fun executeCore(): String?

    fun getOlapTrace(): OlapTrace = currentServer.getOlapTrace()

    fun checkReadOnlyMode() {
        if (currentServer.isReadOnlyMode) throw RuntimeException("The server is in read-only mode, ${getAction()} is refused.")
    }

    fun execute() {
        try {
            val cmdStr = getCommandStr()
            // Only the first line is parsed: {"type":"x","extProperties":{"eventId":"e1"}} gives a
            // context mapping eventId to e1, and a first line that is not JSON ends in the 500
            // response.
            val extProperties = JsonHelper.mapper.readTree(cmdStr.lineSequence().first()).get("extProperties")
            val context = CommandExtendContext(extProperties?.fields()?.asSequence()?.associate { it.key to it.value.asText() } ?: emptyMap())
            val result = try {
                OlapContext.push(context)
                executeCore()
            } finally {
                // pop runs in finally so the context never outlives the command on this servlet
                // thread, and failed commands are traced too.
                OlapContext.pop(context)
                if (getOlapTrace().isEnabled(cubeName)) getOlapTrace().write(cubeName, getAction(), cmdStr)
            }
            if (result != null) {
                response.contentType = "text/plain; charset=UTF-8"
                response.writer.write(result)
            }
        } catch (ex: Exception) {
            // Once a streamed result has been committed, the status can no longer change, so the
            // error is not written.
            if (!response.isCommitted) {
                response.reset()
                response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
                response.contentType = "application/json; charset=UTF-8"
                response.writer.write(JsonHelper.mapper.writeValueAsString(ExceptionInfo(ex)))
            }
        }
    }
}
