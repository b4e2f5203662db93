/*
 * Repair tools that work in the folder rootPath/repair. They restore a cube from a backup into
 * repair/repairOlap, copy and unzip the server and transaction logs into repair, check and search
 * the transaction logs, and replay a range of them onto the restored cube.
 * recoveryLatestAndComplete and copyLogToRepairDatabase fill that folder, so they must run before
 * judgeTransaction, searchFromTransaction and executeTransaction, which read only what is already
 * in repair. getTransactionLogs gives every reader the same file order, so a file index means the
 * same thing in each method. Outcomes are reported by printing.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.nio.file.Paths
import java.util.zip.ZipInputStream

import com.fasterxml.jackson.databind.JsonNode

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo

/**
 * The old-version tools: logs are unzipped and copied into <rootPath>/repair, and the cube is restored and
 * rebuilt in the database <rootPath>/repair/repairOlap.
 */
class OLAPRepairTool(private val rootPath: String, private val cubeName: String) {
    /**
     * Both paths are built once from rootPath; repairOlapPath lies inside repairPath, so the
     * restored database sits next to the copied logs.
     */
    private val repairPath = Paths.get(rootPath, "repair").toString()
    private val repairOlapPath = Paths.get(rootPath, "repair", "repairOlap").toString()

    /**
     * Restores the newest <cube>-yyyyMMddHHmmss.backup of <rootPath>/backup/<cube> into repair/repairOlap.
     */
    fun recoveryLatestAndComplete() {
        val backupPath = Paths.get(rootPath, "backup", cubeName).toFile()
        // Regex.escape makes a cube name with regex characters match literally, and the 14 digits
        // are the timestamp: for cube c1, c1-<14 digits>.backup matches, while c1.backup and
        // c1-123.backup do not.
        val backupName = Regex(Regex.escape(cubeName) + "-\\d{14}\\.backup")
        val backupFiles = backupPath.listFiles { file -> file.isFile && backupName.matches(file.name) }
        // listFiles gives null when the backup folder does not exist, so a missing folder and a
        // folder with no matching file both end here with a message.
        if (backupFiles.isNullOrEmpty()) {
            println("目录 $backupPath 下没有备份文件！")
            return
        }
        // The file restored is the first one in the order BackupFileNameComparator gives; no other
        // file is used.
        val backupFile = backupFiles.sortedWith(BackupFileNameComparator).first()
        // mkdirs also creates repair when it is missing, and does nothing if the folders already
        // exist.
        File(repairOlapPath).mkdirs()
        println("正在还原备份文件 ${backupFile.name} 到 $repairOlapPath ...")
        // use closes the CubeRebuild even when recovery throws, so the final message is printed
        // only after a recovery that returned.
        CubeRebuild(repairOlapPath, cubeName).use { it.recovery(backupFile) }
        println("备份文件 ${backupFile.name} 已还原到 $repairOlapPath")
    }

    /**
     * date is yyyy-MM-dd: the zipped logs of that date and later are unzipped into repair, and olap_server.log
     * and transaction.log are copied as they are.
     */
    fun copyLogToRepairDatabase(date: String) {
        File(repairPath).mkdirs()
        copyLogs(Paths.get(rootPath, "serverLog").toFile(), "olap_server", date)
        copyLogs(Paths.get(rootPath, "transactionLog").toFile(), "transaction", date)
    }

    /**
     * Zipped logs are named <logName>_yyyy-MM-dd.<n>.log.zip and unzip to the same name without ".zip".
     */
    private fun copyLogs(logPath: File, logName: String, date: String) {
        // A missing log folder is reported and skipped, so copyLogToRepairDatabase still goes on
        // to the transaction logs.
        val files = logPath.listFiles() ?: run { println("目录 $logPath 不存在！"); return }
        // Files are handled in name order, and each copy or unzip overwrites a file of the same
        // name already in repair.
        for (file in files.sortedBy { it.name }) {
            val name = file.name
            if (name == "$logName.log") {
                file.copyTo(File(repairPath, name), true)
                println("已复制 $name")
            } else if (name.startsWith(logName + "_") && name.endsWith(".log.zip") && name.substring(logName.length + 1).take(10) >= date) {
                ZipInputStream(file.inputStream()).use { input ->
                    if (input.nextEntry != null) {
                        File(repairPath, name.removeSuffix(".zip")).outputStream().use { input.copyTo(it) }
                    }
                }
                println("已解压 $name")
            }
        }
    }

    /**
     * Every line must be a command, and the value lines of a save command must end with an empty line.
     */
    fun judgeTransaction(printAll: Boolean) {
        // errorCount runs across all files, so the summary counts every bad line found.
        var errorCount = 0
        for (file in getTransactionLogs()) {
            file.bufferedReader().use { reader ->
                var lineNum = 0
                var line = reader.readLine()
                while (line != null) {
                    lineNum++
                    val command = try {
                        // A line that throws while parsing, or that parses to null, counts as one
                        // error.
                        JsonHelper.mapper.readValue(line, CommandInfo::class.java)
                    } catch (ex: Exception) {
                        null
                    }
                    if (command == null) {
                        errorCount++
                        println("错误的命令: ${file.name} - $lineNum - $line")
                    } else if (command is SaveCommandInfo) {
                        // saveLineNum keeps the line of the save command for the message, since
                        // lineNum moves on over the value lines.
                        val saveLineNum = lineNum
                        var value = reader.readLine()
                        while (value != null && value.isNotEmpty()) {
                            lineNum++
                            value = reader.readLine()
                        }
                        lineNum++
                        if (value == null) {
                            // Reaching the end of the file before an empty line means the save
                            // command's data is cut off.
                            errorCount++
                            println("数据未以空行结束的 save 命令: ${file.name} - $saveLineNum - $line")
                        }
                    }
                    // Without printAll the check stops at the first error and skips the per-file
                    // and summary messages.
                    if (!printAll && errorCount > 0) {
                        return
                    }
                    line = reader.readLine()
                }
            }
            println("文件 ${file.name} 检查完成")
        }
        println(if (errorCount == 0) "所有 transactionLog 日志完整" else "共有 $errorCount 个错误行")
    }

    /**
     * Finds the command at line `line` of the server log in that day's transaction logs.
     */
    fun searchFromTransaction(serverLogFile: String, line: Int) {
        // line is 1-based; a file with fewer lines gives null, which leads to the no-command
        // message.
        val text = File(repairPath, serverLogFile).bufferedReader().useLines { it.elementAtOrNull(line - 1) }
        // The command is the JSON from the first {"type": to the end of the line, so any log
        // prefix before it is dropped.
        val start = text?.indexOf("{\"type\":") ?: -1
        if (start < 0) {
            println("文件 $serverLogFile 第 $line 行没有命令！")
            return
        }
        val command = JsonHelper.mapper.readTree(text!!.substring(start))
        // For olap_server_yyyy-MM-dd.<n>.log, the 10 characters after the prefix are the date, and
        // only transaction_<date>.* files are searched; the current olap_server.log maps to
        // transaction.log.
        val date = serverLogFile.removePrefix("olap_server_").take(10)
        val files = getTransactionLogs().filter {
            if (serverLogFile == "olap_server.log") it.name == "transaction.log" else it.name.startsWith("transaction_$date.")
        }
        var found = false
        for (file in files) {
            file.bufferedReader().useLines { lines ->
                lines.forEachIndexed { i, s ->
                    if (s.startsWith("{") && command == readTreeOrNull(s)) {
                        found = true
                        println("找到命令: ${file.name} - ${i + 1}")
                    }
                }
            }
        }
        if (!found) {
            println("在 ${files.joinToString { it.name }} 中没有找到该命令！")
        }
    }

    /**
     * A parse failure becomes null, which does not equal the parsed command.
     */
    private fun readTreeOrNull(s: String): JsonNode? = try {
        JsonHelper.mapper.readTree(s)
    } catch (ex: Exception) {
        null
    }

    /**
     * Runs the transaction logs of repair from startFile/startLine to endFile/endLine on repair/repairOlap.
     */
    fun executeTransaction(startFile: String, startLine: Int, endFile: String, endLine: Int, printEvery: Int) {
        val files = getTransactionLogs()
        // Indexes follow the getTransactionLogs order, so the range covers every log sorted
        // between the two names.
        val startIndex = files.indexOfFirst { it.name == startFile }
        val endIndex = files.indexOfFirst { it.name == endFile }
        // A missing endFile gives -1, which is below any found startIndex, so a missing name at
        // either end stops here.
        if (startIndex < 0 || endIndex < startIndex) {
            println("目录 $repairPath 下没有 $startFile 到 $endFile 的 transactionLog 日志！")
            return
        }
        // One CubeRebuild serves all the files, so each log is replayed onto the state the
        // previous one left.
        CubeRebuild(repairOlapPath, cubeName).use { cubeRebuild ->
            for (i in startIndex..endIndex) {
                // startLine limits only the first file and endLine only the last; the other ends
                // get -1. When startFile and endFile are the same, both limits apply to that one
                // file.
                cubeRebuild.rebuildCubeByLog(files[i], if (i == startIndex) startLine else -1, if (i == endIndex) endLine else -1, printEvery)
            }
        }
    }

    private fun getTransactionLogs(): List<File> {
        // Only unzipped logs count, because names ending in .log.zip fail the .log test. A missing
        // repair folder gives an empty list.
        val files = File(repairPath).listFiles { file ->
            file.isFile && (file.name == "transaction.log" || (file.name.startsWith("transaction_") && file.name.endsWith(".log")))
        } ?: return emptyList()
        return files.sortedWith(TransactionLogComparator)
    }
}
