/*
 * Tests the new-version tools end to end. Each test builds a database with the engine directly,
 * runs a tool through OlapServerToolsMain in this JVM with the console captured, then reopens the
 * result with the engine and compares rows. Every test gets its own temp folder, and the engine is
 * closed before a tool touches the folder. Tool parameters travel in one comma-joined argument,
 * and a tool's Y/N questions are answered through the input text.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.net.ServerSocket
import java.nio.file.Path

import kd.bos.olap.TestOlap
import kd.bos.olap.server.TransactionLog
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.JsonHelper

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The new-version tools, run through the program's entry point as `-function:NAME -functionParameters:...`. */
class NewVersionToolsTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Rows are given as Year, Account, FMONEY, and TestOlap.rows reads them back as
     * FMONEY,Year,Account.
     */
    private val rows = listOf("""["FY2020","a1",12.5]""", """["FY2021","a2",3]""")

    /**
     * Joins the parameters with commas after -functionParameters:, so an empty parameter becomes
     * an empty field; returns the captured output.
     */
    private fun tool(name: String, vararg parameters: String, input: String = "") = TestOlap.runMain(input) {
        OlapServerToolsMain.main(arrayOf("-function:$name", "-functionParameters:" + parameters.joinToString(",")))
    }

    /** A database folder made by the engine: cube1 with two rows. */
    private fun database(cubes: List<String> = listOf("cube1")): String {
        val path = temp.resolve("database").toString()
        // use closes the engine before the path is returned, so the tools open a database the
        // engine no longer holds.
        OlapServer(path).use { server ->
            for (cube in cubes) {
                TestOlap.createCube(server, cube)
                TestOlap.write(server, cube, *rows.toTypedArray())
            }
        }
        return path
    }

    @Test
    fun backupThenRecoveryBringsTheRowsBack() {
        val database = database()
        // Expected rows are read before the backup, as the reference the restored copy must match.
        val expected = TestOlap.rows(database, "cube1")
        assertEquals(2, expected.size)
        val backupPath = temp.resolve("backup").toString()

        // Parameter order is cube, database folder, backup folder.
        tool("backup", "cube1", database, backupPath)
        val backupFile = File(backupPath).listFiles()!!.single()
        // This name pattern is the one OLAPRepairTool.recoveryLatestAndComplete looks for.
        assertTrue(backupFile.name.matches(Regex("cube1-\\d{14}\\.backup")), backupFile.name)

        val target = temp.resolve("restored").toString()
        // Parameter order is cube, target folder, backup file; the target folder does not exist
        // yet.
        tool("recovery", "cube1", target, backupFile.path)
        assertEquals(expected, TestOlap.rows(target, "cube1"))
    }

    @Test
    fun backupAndRecoveryFromTheMenu() {
        val database = database()
        val backupPath = temp.resolve("backup").toString()
        // the cube name is asked once and kept for the next tools
        TestOlap.runMain("1\n1\ncube1\n$database\n$backupPath\n0\n") { OlapServerToolsMain.main(arrayOf()) }
        val backupFile = File(backupPath).listFiles()!!.single()
        val target = temp.resolve("restored").toString()
        // The second run gives only the target folder and the backup file, yet the output must
        // still name cube1.
        val output = TestOlap.runMain("1\n2\n$target\n${backupFile.path}\n0\n") { OlapServerToolsMain.main(arrayOf()) }
        assertTrue(output.contains("数据库 cube1 还原完成"), output)
        // Compared against the source database, which the backup left unchanged.
        assertEquals(TestOlap.rows(database, "cube1"), TestOlap.rows(target, "cube1"))
    }

    @Test
    fun transactionLogRedoRebuildsTheCubeWithAndWithoutABackup() {
        // the server's transaction log, written as the server program writes it after each command
        val database = temp.resolve("database").toString()
        val backupFile = temp.resolve("cube1.backup").toFile()
        // Engine and log are opened on the same folder; each command is applied first and then
        // logged with the version it produced.
        OlapServer(database).use { server ->
            TransactionLog(database).use { log ->
                for (command in TestOlap.cubeCommands("cube1")) {
                    server.updateMetadata(JsonHelper.mapper.readValue(command, CommandInfo::class.java) as MetadataCommandInfo, OlapSession("cube1"))
                    log.write("cube1", server.getTransactionVersion("cube1"), command)
                }
                TestOlap.write(server, "cube1", rows[0])
                // A save entry holds the command, its row and a closing newline.
                log.write("cube1", server.getTransactionVersion("cube1"), TestOlap.saveCommand + "\n" + rows[0] + "\n")
                val backup = JsonHelper.mapper.readValue("""{"type":"backup.v1","target":{"type":"direct.v1"}}""", CommandInfo::class.java)
                // The backup is taken after the first row only, so the second row can come back
                // only from the log.
                backupFile.outputStream().use { server.backup(backup as BackupCommandInfo, OlapSession("cube1"), it) }
                TestOlap.write(server, "cube1", rows[1])
                log.write("cube1", server.getTransactionVersion("cube1"), TestOlap.saveCommand + "\n" + rows[1] + "\n")
            }
        }
        // The tool reads the log from the cube's folder inside the database.
        val logPath = File(database, "cube1").path
        val expected = TestOlap.rows(database, "cube1")
        assertEquals(2, expected.size)

        val fromLog = temp.resolve("fromLog").toFile().apply { mkdirs() }.path
        // The last parameter is empty, so no backup is given and the cube is rebuilt from the log
        // alone.
        tool("transactionLogRedo", "cube1", fromLog, logPath, "")
        assertEquals(expected, TestOlap.rows(fromLog, "cube1"))

        val fromBackup = temp.resolve("fromBackup").toFile().apply { mkdirs() }.path
        // Starting from the backup, the result must still be exactly the same two rows.
        tool("transactionLogRedo", "cube1", fromBackup, logPath, backupFile.path)
        assertEquals(expected, TestOlap.rows(fromBackup, "cube1"))
    }

    @Test
    fun totalRecoveryRestoresWhatTotalBackupSaved() {
        val database = database()
        val expected = TestOlap.rows(database, "cube1")
        val backupPath = temp.resolve("totalBackup").toString()
        tool("totalBackup", database, backupPath)
        // The backup folder must hold index.json.
        assertTrue(File(backupPath, "index.json").exists())

        // A third row written after the backup must be gone after recovery.
        OlapServer(database).use { TestOlap.write(it, "cube1", """["FY2020","a2",7]""") }
        assertEquals(3, TestOlap.rows(database, "cube1").size)

        // Parameter order is the reverse of totalBackup: backup folder first, then database.
        tool("totalRecovery", backupPath, database)
        assertEquals(expected, TestOlap.rows(database, "cube1"))
    }

    @Test
    fun downgradeMetadataWritesCubeJsonTheEngineReadsAgain() {
        // Both cubes hold the same rows, so cube2's rows serve as expected rows for both.
        val database = database(listOf("cube1", "cube2"))
        val expected = TestOlap.rows(database, "cube2")
        val cube1 = File(database, "cube1")
        val cube2 = File(database, "cube2")
        assertTrue(File(cube1, "cube.metaE").exists())

        // Only the given cube folder is converted: cube.metaE is replaced by cube.json, and cube2
        // is untouched.
        tool("singleDatabaseDowngradeMetadata", cube1.path)
        assertFalse(File(cube1, "cube.metaE").exists())
        assertTrue(File(cube1, "cube.json").readText().contains("FMONEY"))
        assertTrue(File(cube2, "cube.metaE").exists())

        // answered N: nothing changes
        tool("allDatabaseDowngradeMetadata", database, input = "N\n")
        assertTrue(File(cube2, "cube.metaE").exists())
        // Answering Y converts every cube folder in the database.
        tool("allDatabaseDowngradeMetadata", database, input = "Y\n")
        assertFalse(File(cube2, "cube.metaE").exists())
        assertTrue(File(cube2, "cube.json").readText().contains("FMONEY"))

        // The engine still reads both cubes after the downgrade, with the same rows.
        assertEquals(expected, TestOlap.rows(database, "cube1"))
        assertEquals(expected, TestOlap.rows(database, "cube2"))
    }

    @Test
    fun lsnControlAndRedoOfAReplicationMaster() {
        // a master writes its redo and, when closed, lsn.control
        val database = temp.resolve("database").toFile().apply { mkdirs() }
        val redoPath = File(database, "redo").apply { mkdirs() }
        // A free port for the master to bind.
        val port = ServerSocket(0).use { it.localPort }
        File(database, "replication.xml").writeText("""
            <config>
                <node><serverId>1</serverId><redoPath>$redoPath</redoPath><backupPath>$database</backupPath></node>
                <master><bindPort>$port</bindPort><masterReplication>true</masterReplication></master>
                <slave><slaveReplication>false</slaveReplication></slave>
            </config>""".trimIndent())
        // initReplication makes the engine the master set up in replication.xml before any command
        // runs.
        OlapServer(database.path).use { server ->
            server.initReplication(database.path, ReplicationContext(0))
            TestOlap.createCube(server, "cube1")
            TestOlap.write(server, "cube1", *rows.toTypedArray())
        }
        val control = File(database, "lsn.control").path

        val read = tool("readLSNControl", control)
        // Right after a close, both LSNs are equal and above 0.
        val lsn = Regex("recoveryStartLSN = (\\d+), recoveryEndLSN = (\\d+)").find(read)!!.groupValues
        assertEquals(lsn[1], lsn[2])
        val endLSN = lsn[2].toLong()
        assertTrue(endLSN > 0, read)

        // Sets the start to 0 and keeps the end, as the next read checks.
        tool("updateLSNControl", control, "0", endLSN.toString())
        assertTrue(tool("readLSNControl", control).contains("recoveryStartLSN = 0, recoveryEndLSN = $endLSN"))
        // A missing control file gives a message rather than an exception.
        assertTrue(tool("readLSNControl", File(database, "none.control").path).contains("未能找到 control 文件"))

        val parsed = temp.resolve("redo.txt").toFile()
        // Parses the redo between LSN 0 and the end into a text file, which must show the measure
        // and the inserts.
        tool("parseRedo", redoPath.path, parsed.path, "0", endLSN.toString())
        val text = parsed.readText()
        assertTrue(text.contains("FMONEY"), text)
        assertTrue(text.contains("insert"), text)
    }

    @Test
    fun databaseDesensitizationClearsTheMeasures() {
        val database = database()
        val cube1 = File(database, "cube1").path
        tool("databaseDesensitization", cube1, input = "N\n")
        // Answering N leaves the values; they print with six decimals, so 12.5 reads 12.500000.
        assertEquals(listOf("12.500000,FY2020,a1", "3.000000,FY2021,a2"), TestOlap.rows(database, "cube1"))

        tool("databaseDesensitization", cube1, input = "Y\n")
        // Answering Y sets every measure to null and keeps the dimension members.
        assertEquals(listOf("null,FY2020,a1", "null,FY2021,a2"), TestOlap.rows(database, "cube1"))
    }
}
