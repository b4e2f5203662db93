/*
 * Checks the server program through a running HttpOlapServer and HTTP, using TestServer and
 * ChildServer on a root folder with settings given as pairs. Several tests reopen the same root to
 * check what survives a restart: rows, the backup rules file and master replication. masterRoot
 * builds a root whose replication.xml makes it the master and sets the backup folder that
 * addedBackupJobRunsOnItsRule watches.
 */
package kd.bos.olap.server

import java.nio.file.Files
import java.nio.file.Path

import com.fasterxml.jackson.databind.JsonNode

import kd.bos.olapServer.tools.JsonHelper

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The server program's jobs, through a running HttpOlapServer and HTTP. */
class HttpOlapServerTest {
    @TempDir
    lateinit var root: Path

    private fun json(text: String): JsonNode = JsonHelper.mapper.readTree(text)

    @Test
    fun writeRowsQueryThemAndLogTheWrite() {
        // transactionLog=true turns on the log that the write must land in.
        TestServer(root, "transactionLog" to "true").use { s ->
            s.createCube("c1")
            assertEquals("true", s.write("c1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]"""))
            val result = s.queryAll("c1")
            assertTrue(result.contains("FY2020") && result.contains("12.5") && result.contains("FY2021"), result)
        }
        // Checked after close, when the log writers are closed; the single commands_*.log must
        // hold the written row.
        val logs = root.resolve("c1").toFile().listFiles { f -> f.name.startsWith("commands_") && f.name.endsWith(".log") }!!
        assertEquals(1, logs.size)
        assertTrue(logs[0].readText().contains("""["FY2020","a1",12.5]"""), logs[0].readText())
    }

    @Test
    fun readOnlyServerRefusesChangesButAnswersQueries() {
        TestServer(root).use { s ->
            s.createCube("c1")
            s.write("c1", """["FY2020","a1",12.5]""")
        }
        // A second server on the same root, now read-only, still has the row written before.
        TestServer(root, "readOnly" to "true").use { s ->
            val body = """{"type":"save.v1","dimensions":["Year","Account"],"measures":["FMONEY"]}""" + "\n" + """["FY2021","a2",3]"""
            val write = s.request("/write", mapOf("cubeName" to "c1"), body.toByteArray())
            assertEquals(500, write.code)
            // The refusal message names the write executor's action.
            assertTrue(json(write.text)["errorMsg"].asText().contains("cube:write"), write.text)
            val query = s.queryAll("c1")
            assertTrue(query.contains("12.5") && !query.contains("FY2021"), query)
        }
    }

    /** A master root, root/db, whose redo and backup folders are root/redo and root/backup. */
    private fun masterRoot(): Path {
        val db = Files.createDirectories(root.resolve("db"))
        val redo = Files.createDirectories(root.resolve("redo"))
        val backup = Files.createDirectories(root.resolve("backup"))
        // The redo and backup paths are absolute and outside db;
        // stoppedMasterStartsAgainWithItsRows expects the status Master from this file.
        Files.writeString(db.resolve("replication.xml"), """<config><node><redoPath>$redo</redoPath><backupPath>$backup</backupPath></node>
            <master><masterReplication>true</masterReplication><bindPort>0</bindPort></master></config>""")
        return db
    }

    @Test
    fun addedBackupJobRunsOnItsRule() {
        val db = masterRoot()
        val backup = root.resolve("backup")
        TestServer(db).use { s ->
            s.createCube("c1")
            s.write("c1", """["FY2020","a1",12.5]""")
            // The job is named Total-PT1S and first runs one second after it is added, then every
            // second.
            assertEquals("true", s.post("/addJob", mapOf("backupType" to "Total", "rule" to "PT1S"), ""))
            val deadline = System.currentTimeMillis() + 30000
            // Polls every 200 ms, for up to 30 seconds, for a finished full backup: a folder
            // ending in -total that holds index.json.
            while (backup.toFile().listFiles()!!.none { it.name.endsWith("-total") && it.resolve("index.json").exists() }
                    && System.currentTimeMillis() < deadline) Thread.sleep(200)
            assertTrue(backup.toFile().listFiles()!!.any { it.name.endsWith("-total") && it.resolve("index.json").exists() },
                    backup.toFile().list()!!.joinToString())
            // Removed so the rule is not left in the rules file under db.
            s.post("/deleteJob", mapOf("jobName" to "Total-PT1S"), "")
        }
    }

    /** A rule whose period is zero can never run: it is refused and not kept, so the server starts again on its root. */
    @Test
    fun zeroPeriodBackupJobIsRefused() {
        // PT0S parses to 0 ms, which addAutoBackupRule refuses with a 500; the next start would
        // fail in RuleFileContainer's init had the rule been stored.
        TestServer(root).use { s ->
            assertEquals(500, s.request("/addJob", mapOf("backupType" to "Total", "rule" to "PT0S"), ByteArray(0)).code)
        }
        TestServer(root).use { s -> assertEquals(200, s.request("/cubes").code) }
    }

    @Test
    fun stoppedMasterStartsAgainWithItsRows() {
        val db = masterRoot()
        // Each run writes to its own log file; the second start must come back as the master with
        // the row.
        ChildServer(db, root.resolve("first.log")).use { s ->
            s.createCube("c1")
            s.write("c1", """["FY2020","a1",12.5]""")
        }
        ChildServer(db, root.resolve("second.log")).use { s ->
            assertEquals("Master", s.request("/replicationStatus").text)
            assertTrue(s.queryAll("c1").contains("12.5"), s.queryAll("c1"))
        }
    }

    @Test
    fun deletedBackupJobIsGone() {
        TestServer(root).use { s ->
            s.post("/addJob", mapOf("backupType" to "Increment", "rule" to "PT1H"), "")
            val rules = root.resolve("autoBackupRules.properties").toFile()
            // The file keeps the rule under its job name, backupType-rule.
            assertTrue(rules.readText().contains("Increment-PT1H"))
            assertEquals("true", s.post("/deleteJob", mapOf("jobName" to "Increment-PT1H"), ""))
            assertFalse(rules.readText().contains("Increment-PT1H"), rules.readText())
            // A second delete finds no such job, and the error message names it.
            val again = s.request("/deleteJob", mapOf("jobName" to "Increment-PT1H"), ByteArray(0))
            assertEquals(500, again.code)
            assertTrue(json(again.text)["errorMsg"].asText().contains("Increment-PT1H"), again.text)
        }
    }

    @Test
    fun olapCommandsReachTheEngine() {
        TestServer(root).use { s ->
            s.createCube("c1")
            s.write("c1", """["FY2020","a1",12.5]""", """["FY2021","a1",1]""")
            val distinct = s.command("c1", """{"type":"distinctSelect.v1","dimensions":["Year"],"measures":[]}""")
            assertTrue(distinct.contains("FY2020") && distinct.contains("FY2021") && !distinct.contains("a1"), distinct)
            // Computing sets a2 = a1 * 2 for FY2020 only: 12.5 * 2 = 25, which the next query must
            // show.
            assertEquals("true", s.command("c1", """{"type":"computing.v1","mainDimName":"Account","mainMeaName":"FMONEY",
                "filter":[{"name":"Year","values":["FY2020"]}],
                "expressionItems":[{"type":"felExpress","leftMember":"a2","rightMembers":[],"expression":"a1 * 2"}]}""".replace("\n", "")))
            assertTrue(s.queryAll("c1").contains("25"), s.queryAll("c1"))
            assertEquals("1", json(s.function(null, "getCubeCount"))["cubeCount"].asText())

            val backup = s.request("/command", mapOf("cubeName" to "c1"), """{"type":"backup.v1","target":{"type":"direct.v1"}}""".toByteArray())
            assertEquals(200, backup.code, backup.text)
            // The recovery line ends in a newline so the executor's one-line read stops there and
            // the bytes after it are c1's backup; restoring into c2 must reproduce c1's rows.
            val recovery = """{"type":"recovery.v1","cubeName":"c2","source":{"type":"direct.v1"}}""" + "\n"
            assertEquals("true", s.request("/command", mapOf("cubeName" to "c2"), recovery.toByteArray() + backup.bytes).text)
            assertEquals(s.queryAll("c1"), s.queryAll("c2"))
        }
    }

    @Test
    fun whatTheAutoProxyAsks() {
        TestServer(root).use { s ->
            assertEquals("None", s.request("/replicationStatus").text)
            s.createCube("c1")
            s.write("c1", """["FY2020","a1",12.5]""")
            assertEquals(listOf("c1"), json(s.request("/cubes").text).map { it.asText() })
            // The structure arrives as a JSON string inside the JSON answer, so it is parsed
            // twice.
            val structure = json(json(s.function("c1", "getCubeStructure"))["cubeStructure"].asText())
            assertEquals(listOf("Year", "Account"), structure["dimensions"].map { it["name"].asText() })

            s.post("/healthReport/commit", emptyMap(), """{"id":"r1","message":"differs","level":"Warning","tags":["AutoProxy"],"forbidPrivilege":0}""")
            val reports = { json(json(s.function(null, "getHealthReport", """{"excludeTag":""}"""))["reports"].asText()).map { it["id"].asText() } }
            assertEquals(listOf("r1"), reports())
            // Solving by the AutoProxy tag must remove report r1 from the list.
            s.post("/healthReport/solve", mapOf("tag" to "AutoProxy"), "")
            assertEquals(emptyList<String>(), reports())

            val full = s.command("c1", """{"type":"select.v3","dimensions":["Year","Account"],"measures":["FMONEY"],"excludeDynamicCalcResult":true}""")
            assertTrue(full.lines().any { it.contains("FY2020") && it.contains("12.5") }, full)
        }
    }
}
