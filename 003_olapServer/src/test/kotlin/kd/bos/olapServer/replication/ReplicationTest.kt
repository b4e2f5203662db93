/*
 * Runs a master in the test JVM and a slave in a child JVM, because replication state is one per
 * JVM. The two talk over a free local port, and the test drives the slave through one-line
 * commands on its standard input. A reader thread queues the child's prefixed answers. ask sends a
 * line and takes the next answer, and await polls a condition until it holds or 60 seconds pass.
 * The tests check asynchronous delivery, synchronous acknowledgement, catch-up after a slave
 * restart, and reading replication.xml.
 */
package kd.bos.olapServer.replication

import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.TestCubes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/**
 * 180 seconds bounds the class, above the 60-second waits inside each test.
 */
@Timeout(180)
class ReplicationTest {
    @TempDir
    lateinit var dir: Path

    /** A slave node in a child JVM (see ReplicationNode.main), asked through its standard input. */
    private class ChildNode(root: Path, conf: String) : AutoCloseable {
        /**
         * Starts the child with the same java binary and class path, a 512 MB heap cap, and the
         * JDK's sun.nio.ch package opened to unnamed modules. The child's stderr goes straight to
         * the test output, while its stdout is consumed by the reader thread.
         */
        private val process = ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx512m",
                "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), ReplicationNode::class.java.name, root.toString(), conf)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        /**
         * Filled by the reader thread and drained by next, in the order the child printed its
         * answers.
         */
        private val answers = LinkedBlockingQueue<String>()
        private val input = process.outputStream.bufferedWriter()

        init {
            // A daemon thread does not keep the test JVM alive. forEachLine returns once the child
            // closes its stdout.
            thread(isDaemon = true) {
                process.inputStream.bufferedReader().forEachLine {
                    // Only lines carrying the answer prefix are queued; log lines printed by the
                    // server are dropped.
                    if (it.startsWith(ReplicationNode.answer)) answers.add(it.removePrefix(ReplicationNode.answer))
                }
            }
        }

        /**
         * poll returns null after 60 seconds. fail then throws, which lets the expression have
         * type String.
         */
        fun next(): String = answers.poll(60, TimeUnit.SECONDS) ?: fail("the slave did not answer")

        /**
         * One line out, one answer back, in order. The child's first "ready" must already have
         * been taken with next, or ask would return it instead.
         */
        fun ask(line: String): String {
            input.write(line)
            input.newLine()
            input.flush()
            return next()
        }

        override fun close() {
            try {
                // "quit" matches no command, so the child's loop breaks and it closes its server.
                // An IOException means its stdin is already gone.
                input.write("quit\n")
                input.flush()
            } catch (e: IOException) {
            }
            // Kills the child if it has not exited within 30 seconds.
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }

    /**
     * Polls every 100 ms for up to 60 seconds. fail needs its type argument here because its
     * result is not used.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail<Unit>("timed out: $what")
            Thread.sleep(100)
        }
    }

    /**
     * Each display-info value is a Pair whose second element is the value shown for that key.
     */
    private fun OlapServer.shown(key: String) = (getReplicationDisplayInfo().getValue(key) as Pair<*, *>).second

    @Test
    fun masterWriteReachesSlave() {
        // One port serves as the master's bind port and the slave's connect port.
        val port = ReplicationNode.freePort()
        val masterConf = ReplicationNode.writeConf(dir.resolve("master"), 1, port, master = true, slave = false)
        val slaveConf = ReplicationNode.writeConf(dir.resolve("slave"), 2, port, master = false, slave = true)
        OlapServer(dir.resolve("master/root").toString()).use { master ->
            master.initReplication(masterConf, ReplicationContext(0))
            ChildNode(dir.resolve("slave/root"), slaveConf).use { slave ->
                assertEquals("ready", slave.next())
                assertEquals("Slave", slave.ask("status"))
                // The slave is listed as its serverId 2, so the test waits until the master has
                // registered it before writing.
                await("the slave joins") { master.shown("slaveNum") == listOf("2 > 127.0.0.1:0") }

                TestCubes.createCube(master, "cube1")
                // a command longer than a redo page goes in several records
                val members = (0 until 1000).joinToString(",") { """{"name":"member$it"}""" }
                // Creates members member0..member999 in one command, so the redo record is large.
                TestCubes.metadata(master, "cube1",
                        """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"cube1.Account","items":[$members]}""")
                // The member999 row can only be stored once the large member command has been
                // applied on the slave too.
                TestCubes.write(master, "cube1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]""", """["FY2021","member999",4]""")
                // Without a sync slave the write returns before delivery, so the count is polled;
                // the child answers -1 until the cube exists.
                await("the rows reach the slave") { slave.ask("count cube1") == "3" }
                // Newlines are replaced because the child must answer on a single line.
                assertEquals(TestCubes.queryAll(master, "cube1").replace('\n', ' '), slave.ask("query cube1"))

                assertEquals(ReplicationStatus.Master, master.getReplicationStatus())
                // The master and the slave expose different display-info keys.
                assertEquals(listOf("ackedLsn", "editPage", "slaveNum", "timeStat", "writedLsn"), master.getReplicationDisplayInfo().keys.sorted())
                assertEquals("[recvedLsn, replyPage, timeStat]", slave.ask("info"))
                // the slave has received and replayed up to the last page the master wrote
                assertEquals(master.shown("writedLsn").toString(), slave.ask("info recvedLsn"))
                assertEquals(master.shown("writedLsn").toString(), slave.ask("info replyPage"))
            }
        }
    }

    /**
     * A slave named in synSlavesID gets each page before the master's write returns; stopped and started again,
     * it resumes from where it stopped and gets what the master wrote meanwhile.
     */
    @Test
    fun syncSlaveAcknowledgesWritesAndCatchesUpAfterRestart() {
        val port = ReplicationNode.freePort()
        // synSlavesID names serverId 2, the slave configured on the next line.
        val masterConf = ReplicationNode.writeConf(dir.resolve("master"), 1, port, master = true, slave = false, syncSlaveId = 2)
        val slaveConf = ReplicationNode.writeConf(dir.resolve("slave"), 2, port, master = false, slave = true)
        OlapServer(dir.resolve("master/root").toString()).use { master ->
            master.initReplication(masterConf, ReplicationContext(0))
            ChildNode(dir.resolve("slave/root"), slaveConf).use { slave ->
                assertEquals("ready", slave.next())
                await("the slave joins") { master.shown("slaveNum") == listOf("2 > 127.0.0.1:0") }
                TestCubes.createCube(master, "cube1")
                TestCubes.write(master, "cube1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]""")
                // Asked right after the write returns, with no wait: a synchronous slave has
                // already received the master's last written LSN.
                assertEquals(master.shown("writedLsn").toString(), slave.ask("info recvedLsn"))
                // The master counts that page as acknowledged.
                assertEquals(master.shown("writedLsn"), master.shown("ackedLsn"))
                // Replay can lag behind receipt, so the row count is still polled.
                await("the rows are replayed") { slave.ask("count cube1") == "2" }
            }
            // After the child exits, the master drops it from slaveNum. The next write reaches the
            // master alone.
            await("the slave leaves") { master.shown("slaveNum") == emptyList<String>() }
            TestCubes.write(master, "cube1", """["FY2020","a2",7]""")
            // The restarted child reuses the same root and configuration, so it resumes from its
            // stored position and fetches the missed row.
            ChildNode(dir.resolve("slave/root"), slaveConf).use { slave ->
                assertEquals("ready", slave.next())
                await("the slave catches up") { slave.ask("count cube1") == "3" }
                assertEquals(TestCubes.queryAll(master, "cube1").replace('\n', ' '), slave.ask("query cube1"))
            }
        }
    }

    /** replication.xml is read whole where the parser hands an element's text over in pieces, as around &amp;. */
    @Test
    fun settingWithAnEntityIsReadWhole() {
        val file = dir.resolve("replication.xml").toFile()
        // The &amp; entity splits the element text into several parser callbacks, which must be
        // joined back together.
        file.writeText("<config><node><redoPath>/data/R&amp;D/redo</redoPath></node></config>")
        assertEquals("/data/R&D/redo", ReplicationConf.read(file).node.redoPath)
    }
}
