/*
 * Starts three server programs once for the class, runs the auto proxy's synchronization and
 * comparison tasks against them, and checks the health reports they leave. PER_CLASS lets the
 * non-static @BeforeAll and @AfterAll share the server fields across both tests, so reports and
 * cubes made by one test are still there in the other. Each TestServer reads its child JVM's
 * output on a thread and learns its port from it. The tests build task settings through
 * ConfigReader and run each task once through reflection.
 */
package kd.bos.olap.autoProxys

import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kd.bos.olap.TestOlap

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

/**
 * The auto proxy's tasks against real servers on loopback ports, each server program in its own JVM
 * (replication is one per JVM): a master with replication on, its slave, and a server without replication.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AutoProxyTest {
    private lateinit var temp: File

    private lateinit var master: TestServer
    private lateinit var slave: TestServer
    private lateinit var single: TestServer
    private val logger = LoggerFactory.getLogger("autoProxyLog")

    /** The server program on a root folder, port 0; its address is what it prints. */
    class TestServer(root: File) : Closeable {
        // Port argument 0 lets the server choose a free port; redirectErrorStream merges stderr,
        // so the port line is found on either stream.
        private val process = TestOlap.childJvm(root, "kd.bos.olap.server.HttpOlapServer", root.path, "0")
                .redirectErrorStream(true).start()
        // Filled by the reader thread and drained by init while it looks for the port.
        private val lines = LinkedBlockingQueue<String>()
        val ip: String

        // The reader thread is a daemon and runCatching swallows the failure when the process
        // ends, so neither the thread nor its error outlives the server.
        init {
            // the stream closes when the server is stopped
            Thread { runCatching { process.inputStream.bufferedReader().forEachLine { println("[${root.name}] $it"); lines.add(it) } } }
                    .apply { isDaemon = true }.start()
            var port: String? = null
            while (port == null) {
                // Each wait allows 60 seconds for one more line, so a server that keeps printing
                // without the port line keeps init waiting.
                val line = lines.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("$root: the server did not start")
                // The first line holding "listening on port N" gives N; every other line is
                // skipped.
                port = Regex("listening on port (\\d+)").find(line)?.groupValues?.get(1)
            }
            ip = "127.0.0.1:$port"
        }

        fun post(path: String, body: String, cube: String = ""): String {
            val connection = URL("http://$ip$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // cubeName is always sent, and it is empty when no cube is given.
            connection.setRequestProperty("cubeName", cube)
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Non-200 answers are read from errorStream, so the assertion fails with the server's
            // body as its message.
            val stream = if (connection.responseCode == 200) connection.inputStream else connection.errorStream
            return stream.bufferedReader().use { it.readText() }.also { assertEquals(200, connection.responseCode, it) }
        }

        fun createCube(cube: String) = TestOlap.cubeCommands(cube).forEach { post("/command", it, cube) }

        // The body is the save command line followed by one line for each row.
        fun write(cube: String, vararg rows: String) = post("/write", TestOlap.saveCommand + "\n" + rows.joinToString("\n"), cube)

        override fun close() {
            // destroy, then wait at most 30 seconds; the exit status is not checked.
            process.destroy()
            process.waitFor(30, TimeUnit.SECONDS)
        }
    }

    /**
     * Every root gets a redo folder. replication.xml is written only when replication is given, so
     * single runs without it.
     */
    private fun root(name: String, replication: String? = null) = File(temp, name).apply {
        mkdirs()
        File(this, "redo").mkdirs()
        // serverId is the name's length: master gives 6 and slave 5, so the replicating pair get
        // different ids.
        if (replication != null) File(this, "replication.xml").writeText("""
            <config>
                <node><serverId>${name.length}</serverId><redoPath>$this/redo</redoPath><backupPath>$this</backupPath></node>
                $replication
            </config>""".trimIndent())
    }

    @BeforeAll
    fun startServers(@TempDir temp: File) {
        this.temp = temp
        // Asks the OS for a free port and closes the socket, so the master can bind it for
        // replication and the slave can be told where to connect.
        val replicationPort = ServerSocket(0).use { it.localPort }
        master = TestServer(root("master", """
                <master><bindPort>$replicationPort</bindPort><masterReplication>true</masterReplication></master>
                <slave><slaveReplication>false</slaveReplication></slave>"""))
        slave = TestServer(root("slave", """
                <master><masterReplication>false</masterReplication></master>
                <slave><slaveReplication>true</slaveReplication><host>127.0.0.1</host><port>$replicationPort</port></slave>"""))
        single = TestServer(root("single"))
    }

    @AfterAll
    fun stopServers() {
        // The slave is stopped before its master.
        listOf(slave, master, single).forEach { it.close() }
    }

    /** The tasks as the program builds them: from its configuration file. */
    private fun config(server1: TestServer, server2: TestServer) = ConfigReader(File(temp, "autoProxyConf.xml").apply {
        writeText("""
            <configs>
                <config key="serverIP1" value="${server1.ip}"/>
                <config key="serverIP2" value="${server2.ip}"/>
                <config key="executeComparisonTask" value="true"/>
                <config key="comparisonHour" value="-1"/>
                <config key="comparisonMinute" value="0"/>
                <config key="comparisonSecond" value="0"/>
                <config key="comparisonTaskInterval" value="3600"/>
                <config key="comparisonNumber" value="1"/>
                <config key="comparisonInterval" value="0"/>
            </configs>""".trimIndent())
    }.path)

    /**
     * Calls executeCore once on the test thread; isAccessible lets reflection reach it even when
     * it is not public.
     */
    private fun run(task: ScheduleTask) = ScheduleTask::class.java.getDeclaredMethod("executeCore").apply { isAccessible = true }.invoke(task)

    /**
     * An empty excludeTag is passed through to the server.
     */
    private fun reportIds(server: TestServer) = OlapServerHelper(server.ip).getHealthReport("").map { it.id }

    @Test
    fun synchronizationCopiesTheSlaveReportsToTheMaster() {
        val slaveHelper = OlapServerHelper(slave.ip)
        val deadline = System.currentTimeMillis() + 30000
        // Replication starts in the background, so the status is polled every 200 ms for up to 30
        // seconds; the assert below then fails with the last status.
        while (slaveHelper.getReplicationStatus() != "Slave" && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertEquals("Slave", slaveHelper.getReplicationStatus())
        assertEquals("Master", OlapServerHelper(master.ip).getReplicationStatus())

        slaveHelper.commitHealthReport(HealthReport("slaveDisk", null, "disk almost full", HealthReportLevel.Warning, 0))
        // slave given second: the task finds the roles itself
        run(SynchronizationTask(config(master, slave).synchronizationTaskConfig, logger))

        // single fails unless exactly one copied report exists. Its id and message gain the
        // FromOtherServer- prefix, while the level is kept.
        val copy = OlapServerHelper(master.ip).getHealthReport("").single { it.id == "FromOtherServer-slaveDisk" }
        assertEquals("FromOtherServer-disk almost full", copy.message)
        assertEquals(HealthReportLevel.Warning, copy.level)

        // without a slave the master is told so
        run(SynchronizationTask(config(single, master).synchronizationTaskConfig, logger))
        // single also fails if the no-slave report appears twice.
        assertEquals(HealthReportLevel.Warning, OlapServerHelper(master.ip).getHealthReport("")
                .single { it.id == "AutoProxy-SynchronizationTask-NoSlave" }.level)
    }

    @Test
    fun comparisonReportsToTheMasterOnlyWhenTheServersDiffer() {
        val rows = arrayOf("""["FY2020","a1",12.5]""", """["FY2021","a2",3]""")
        // Both servers get the same cube and rows, so the first comparison has nothing to report.
        for (server in listOf(master, single)) {
            server.createCube("cube1")
            server.write("cube1", *rows)
        }
        val task = ComparisonTask(config(single, master).comparisonTaskConfig, logger)

        run(task)
        // Filtering by prefix means reports left by the other test do not affect this check.
        assertTrue(reportIds(master).none { it.startsWith("AutoProxy-ComparisonFailed") }, reportIds(master).toString())

        // A row written only on single makes the servers differ.
        single.write("cube1", """["FY2021","a1",5]""")
        run(task)
        // Exactly one failure report must exist on master after two runs, since the first run made
        // none.
        val report = OlapServerHelper(master.ip).getHealthReport("").single { it.id.startsWith("AutoProxy-ComparisonFailed-") }
        assertTrue(report.message.startsWith("AutoProxy-ComparisonFailed: "), report.message)
        assertEquals(HealthReportLevel.Error, report.level)
        // The failure report goes only to the master, so single stays without reports.
        assertTrue(reportIds(single).isEmpty())
    }
}
