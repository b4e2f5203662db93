/*
 * Serves every path the other executors don't: /command reads one command JSON, the auto proxy's
 * paths answer directly, and executeCommand sends each command type to its OlapServer call.
 * Queries and backups stream straight into the response and return null. Changes are refused in
 * read-only mode; metadata and computing commands are logged to the transaction log after they
 * succeed.
 */
package kd.bos.olap.server.executor

import java.io.ByteArrayOutputStream

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.tools.JsonHelper

/**
 * The commands of OlapServer that the write and job executors don't cover, chosen by the request path:
 * /command takes one command JSON in the first line of the body (a recovery command is followed by the
 * backup stream), the others serve the auto proxy.
 */
class HttpOlapCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) :
    HttpCommandExecutor(request, response, currentServer) {

    private val path: String = request.pathInfo ?: request.servletPath
    /**
     * Read when the executor is built; only the first line is taken, so for a recovery the backup
     * stream after it stays unread in request.inputStream.
     */
    private val body: String = if (path == "/command") readLine() else ""

    /**
     * Reads byte by byte and decodes the whole line at the end, which is sound for UTF-8 because
     * the newline byte never occurs inside a multi-byte character; the newline is dropped, and end
     * of stream also ends the line.
     */
    private fun readLine(): String {
        val line = ByteArrayOutputStream()
        var b = request.inputStream.read()
        while (b != -1 && b != '\n'.code) {
            line.write(b)
            b = request.inputStream.read()
        }
        return line.toString(Charsets.UTF_8)
    }

    /**
     * Other paths get a built command, for example /cubes gives {"type":"cubes"}, so execute still
     * finds a JSON first line and the trace has text to record.
     */
    override fun getCommandStr(): String = if (path == "/command") body else """{"type":"${path.trimStart('/')}"}"""

    override fun getCmdName(): String? = "HttpOlapCommandExecutor"

    override fun getAction(): String = "olap:" + path.trimStart('/')

    override fun executeCore(): String? {
        // A path not listed here, other than /command, reaches the else branch with an empty body,
        // which Jackson refuses, so the client gets the error response.
        return when (path) {
            "/replicationStatus" -> server.getReplicationStatus().name
            "/cubes" -> JsonHelper.mapper.writeValueAsString(server.getCubes())
            "/healthReport/commit" -> {
                server.healthReports.commit(JsonHelper.mapper.readValue(request.inputStream, HealthReport::class.java))
                "true"
            }
            "/healthReport/solve" -> {
                server.healthReports.solveByTag(request.getHeader("tag"))
                "true"
            }
            else -> executeCommand(JsonHelper.mapper.readValue(body, CommandInfo::class.java))
        }
    }

    private fun executeCommand(command: CommandInfo): String? {
        when (command) {
            is SelectCommandInfo -> {
                response.contentType = "application/json; charset=UTF-8"
                // Rows go straight to the output stream; returning null keeps execute from writing
                // after them.
                server.queryStream(command, session, response.outputStream)
                return null
            }
            is FunctionCommandInfo -> return JsonHelper.mapper.writeValueAsString(server.executeFunction(command, session))
            is MetadataCommandInfo -> {
                checkReadOnlyMode()
                server.updateMetadata(command, session)
                // Logged only after the change succeeded, so a refused or failed command never
                // enters the log.
                logTransaction()
            }
            is ComputingCommandInfo -> {
                checkReadOnlyMode()
                server.computing(command, session)
                logTransaction()
            }
            is BackupCommandInfo -> {
                response.contentType = "application/octet-stream"
                server.backup(command, session, response.outputStream)
                return null
            }
            is RecoveryCommandInfo -> {
                checkReadOnlyMode()
                server.recovery(command, session, request.inputStream)
            }
            else -> throw UnsupportedOperationException("Command ${command.javaClass.simpleName} is not served.")
        }
        return "true"
    }

    private fun logTransaction() {
        if (currentServer.isTransactionLogEnabled) {
            // transactionVersion is read now, after the change, and the logged text is the command
            // line itself.
            currentServer.getTransactionLog().write(session.cubeName, transactionVersion, body)
        }
    }
}
