/*
 * Builds and runs the server program: the constructor opens an OlapServer on the root folder, adds
 * the Holmes and Audit plugins, sets up replication and the saved backup jobs, and only then
 * starts Jetty. Jetty has one servlet that hands each request to an executor chosen by path.
 * Executors reach the engine, the transaction log, the trace and the backup jobs through this
 * object, so all of them exist before the first request. close takes them down with HTTP first.
 */
package kd.bos.olap.server

import java.io.Closeable
import java.io.File
import java.util.Properties

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.executor.HttpAddJobCommandExecutor
import kd.bos.olap.server.executor.HttpDeleteJobCommandExecutor
import kd.bos.olap.server.executor.HttpOlapCommandExecutor
import kd.bos.olap.server.executor.HttpWriteCommandExecutor
import kd.bos.olapServer.plugins.Audit
import kd.bos.olapServer.plugins.Holmes
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.server.OlapServer

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder

/**
 * The server program: an OlapServer on a root folder, with the Holmes and Audit plugins, served over HTTP.
 * Settings (a properties file): AuditIp, AuditPort, AuditUser, AuditPassword, transactionLog (true/false),
 * readOnly (true/false), olapTrace (the cube names whose commands are traced). Replication is set by
 * replication.xml in the root folder.
 */
class HttpOlapServer(val rootPath: String, port: Int, settings: Properties = Properties()) : Closeable {
    val olapServer = OlapServer(rootPath)
    /**
     * Both switches are false unless the setting is true, in any case, so a missing or misspelt
     * value leaves logging off and writes allowed.
     */
    val isTransactionLogEnabled = settings.getProperty("transactionLog", "false").toBoolean()
    val isReadOnlyMode = settings.getProperty("readOnly", "false").toBoolean()
    private val transactionLog = TransactionLog(rootPath)
    private val olapTrace = OlapTrace(settings.getProperty("olapTrace", ""))
    private val ruleFileContainer: RuleFileContainer
    private val jetty = Server(port)

    init {
        val plugins = olapServer.getPlugins()
        plugins.add(Holmes(plugins.context))
        // Audit receives every setting as a map, not only the Audit ones.
        plugins.add(Audit(plugins.context, settings.stringPropertyNames().associateWith { settings.getProperty(it) }))
        olapServer.initReplication(rootPath, ReplicationContext(port))
        // Built after the plugins and replication, because it schedules the saved backup jobs on
        // olapServer at once.
        ruleFileContainer = RuleFileContainer(rootPath, olapServer)

        val handler = ServletContextHandler()
        handler.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(request: HttpServletRequest, response: HttpServletResponse) {
                // Any path other than /write, /addJob and /deleteJob, including /command and the
                // auto proxy's paths, goes to HttpOlapCommandExecutor.
                when (request.pathInfo) {
                    "/write" -> HttpWriteCommandExecutor(request, response, this@HttpOlapServer)
                    "/addJob" -> HttpAddJobCommandExecutor(request, response, this@HttpOlapServer)
                    "/deleteJob" -> HttpDeleteJobCommandExecutor(request, response, this@HttpOlapServer)
                    else -> HttpOlapCommandExecutor(request, response, this@HttpOlapServer)
                }.execute()
            }
        }), "/*")
        jetty.handler = handler
        jetty.start()
    }

    /**
     * Read from the connector, so when port 0 was passed this returns the port the system picked.
     */
    val port: Int get() = (jetty.connectors[0] as ServerConnector).localPort

    fun getRuleFileContainer() = ruleFileContainer

    fun getTransactionLog() = transactionLog

    fun getOlapTrace() = olapTrace

    override fun close() {
        // Jetty stops first so no request reaches the parts closed after it; the backup jobs stop
        // before olapServer, which they call.
        jetty.stop()
        ruleFileContainer.close()
        transactionLog.close()
        olapServer.close()
    }

    companion object {
        /** Arguments: the root folder, the port, and optionally a settings file. Stopping the program closes the server. */
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = Properties()
            if (args.size > 2) File(args[2]).reader(Charsets.UTF_8).use { settings.load(it) }
            val server = HttpOlapServer(args[0], args[1].toInt(), settings)
            // main returns once the server is up; the hook closes it when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            println("OLAP server on ${File(args[0]).absolutePath} listening on port ${server.port}")
        }
    }
}
