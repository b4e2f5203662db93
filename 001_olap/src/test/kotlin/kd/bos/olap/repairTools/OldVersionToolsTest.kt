/*
 * Drives the repair tool's old-version menu end to end. Each test lays out backups, server logs
 * and transaction logs under a temporary working folder, then runs OlapServerToolsMain there
 * through tools with the menu answers. Each test then checks the printed text and, where it writes
 * data, the rows of the rebuilt database. backups builds cube1 with OlapServer and CubeRebuild,
 * one at a time on the same database.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kd.bos.olap.TestOlap
import kd.bos.olapServer.server.OlapServer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The old-version menu (answer 0), run as users run it: in its working folder, answering on standard input.
 * Each run is a child JVM because the program takes its working folder once, from user.dir.
 */
class OldVersionToolsTest {
    @TempDir
    lateinit var work: File

    private val save = TestOlap.saveCommand

    /** Answers the menus; returns what the program printed. */
    private fun tools(vararg answers: String): String {
        val process = TestOlap.childJvm(work, OlapServerToolsMain::class.java.name).redirectErrorStream(true).start()
        // All answers go in at once, one per line, and the stream is closed so the program sees
        // end of input after the last answer.
        process.outputStream.use { it.write(answers.joinToString("\n", postfix = "\n").toByteArray()) }
        val output = StringBuilder()
        // Output is drained on its own thread while waiting, so the child cannot stall on a full
        // pipe before it ends.
        val reader = Thread { output.append(process.inputStream.bufferedReader(Charsets.UTF_8).readText()) }.apply { start() }
        val ended = process.waitFor(120, TimeUnit.SECONDS)
        // After two minutes the child is killed; its output pipe then closes, so the reader thread
        // still finishes and join returns.
        if (!ended) process.destroyForcibly()
        reader.join()
        println(output)
        assertTrue(ended, "the program did not end")
        return output.toString()
    }

    private fun zip(file: File, text: String) = ZipOutputStream(file.outputStream()).use {
        // The single entry is named after the file without .zip, so each zipped log unpacks to the
        // .log name that the menu answers use.
        it.putNextEntry(ZipEntry(file.name.removeSuffix(".zip")))
        it.write(text.toByteArray())
        it.closeEntry()
    }

    /** Backups of cube1 as CubeRebuild makes them: an older one with one row, the newest with two. */
    private fun backups() {
        val backupPath = File(work, "backup/cube1").apply { mkdirs() }
        val database = File(work, "olap").path
        // Each OlapServer and CubeRebuild is closed by use before the next opens the same
        // database, so the first backup holds one row and the second holds both.
        OlapServer(database).use {
            TestOlap.createCube(it, "cube1")
            TestOlap.write(it, "cube1", """["FY2020","a1",1]""")
        }
        CubeRebuild(database, "cube1").use { it.backup(File(backupPath, "cube1-20200312080000.backup")) }
        OlapServer(database).use { TestOlap.write(it, "cube1", """["FY2020","a2",2]""") }
        CubeRebuild(database, "cube1").use { it.backup(File(backupPath, "cube1-20200313080000.backup")) }
    }

    @Test
    fun restoreTheNewestBackupAndReplayTheLogsFromADate() {
        backups()
        // the old server's logs: zipped per day, the current ones plain
        val serverLog = File(work, "serverLog").apply { mkdirs() }
        val transactionLog = File(work, "transactionLog").apply { mkdirs() }
        zip(File(serverLog, "olap_server_2020-03-13.0.log.zip"), "2020-03-13 09:00:00 INFO start\n" +
                "2020-03-13 09:00:01 INFO command: $save\n")
        File(serverLog, "olap_server.log").writeText("2020-03-14 09:00:00 INFO start\n")
        zip(File(transactionLog, "transaction_2020-03-12.0.log.zip"), "$save\n[\"FY2020\",\"a2\",2]\n\n")
        zip(File(transactionLog, "transaction_2020-03-13.0.log.zip"), "$save\n[\"FY2021\",\"a1\",5]\n\n")
        File(transactionLog, "transaction.log").writeText("$save\n[\"FY2021\",\"a2\",8]\n\n")

        // Answers in order: 0 opens the old-version menu, then the cube, then tools 1 to 5 with
        // their inputs (tool 5 takes a start file and line, an end file and line, and 100), and
        // the last 0 leaves.
        val output = tools("0", "cube1",
                "1", "Y",
                "2", "2020-03-13",
                "3", "N",
                "4", "olap_server_2020-03-13.0.log 2",
                "5", "transaction_2020-03-13.0.log -1 transaction.log -1 100",
                "0")

        // The backup whose name carries the later timestamp is the one restored.
        assertTrue(output.contains("cube1-20200313080000.backup 已还原到"), output)
        val repair = File(work, "repair")
        // Only the logs from the chosen day on are copied into repair: the earlier day's zipped
        // transaction log is left out, and the zipped logs arrive unzipped.
        assertEquals(listOf("olap_server.log", "olap_server_2020-03-13.0.log", "repairOlap", "transaction.log", "transaction_2020-03-13.0.log"),
                repair.list()!!.sorted())
        assertTrue(output.contains("所有 transactionLog 日志完整"), output)
        assertTrue(output.contains("找到命令: transaction_2020-03-13.0.log - 1"), output)
        // Rows 1 and 2 come from the restored backup, 5 and 8 from replaying the two copied
        // transaction logs; the left-out log's row a2=2 is not replayed again.
        assertEquals(listOf("1.000000,FY2020,a1", "2.000000,FY2020,a2", "5.000000,FY2021,a1", "8.000000,FY2021,a2"),
                TestOlap.rows(File(repair, "repairOlap").path, "cube1"))
    }

    /** Tool 5 runs the transaction log up to its end line, that line included. */
    @Test
    fun executeTransactionLogLinesUpToTheEndLine() {
        val repair = File(work, "repair").apply { mkdirs() }
        OlapServer(File(repair, "repairOlap").path).use { TestOlap.createCube(it, "cube1") }
        File(repair, "transaction.log").writeText("$save\n[\"FY2020\",\"a1\",1]\n\n$save\n[\"FY2020\",\"a2\",2]\n\n$save\n[\"FY2021\",\"a1\",3]\n\n")

        val output = tools("0", "cube1", "5", "transaction.log 1 transaction.log 4 100", "0")
        assertTrue(output.contains("文件 transaction.log 已完成执行 1 - 4 行"), output)
        assertEquals(listOf("1.000000,FY2020,a1", "2.000000,FY2020,a2"), TestOlap.rows(File(repair, "repairOlap").path, "cube1"))
    }

    @Test
    fun checkingTransactionLogsReportsBrokenLines() {
        val repair = File(work, "repair").apply { mkdirs() }
        File(repair, "transaction_2020-03-13.0.log").writeText("$save\n[\"FY2021\",\"a1\",5]\n\nnot a command\n")
        File(repair, "transaction.log").writeText("$save\n[\"FY2021\",\"a2\",8]\n")

        val first = tools("0", "cube1", "3", "N", "0")
        assertTrue(first.contains("错误的命令: transaction_2020-03-13.0.log - 4 - not a command"), first)
        assertFalse(first.contains("数据未以空行结束"), first)

        // Answering Y also reports the unterminated save, so the count reaches two error lines.
        val all = tools("0", "cube1", "3", "Y", "0")
        assertTrue(all.contains("错误的命令: transaction_2020-03-13.0.log - 4 - not a command"), all)
        assertTrue(all.contains("数据未以空行结束的 save 命令: transaction.log - 1"), all)
        assertTrue(all.contains("共有 2 个错误行"), all)
    }
}
