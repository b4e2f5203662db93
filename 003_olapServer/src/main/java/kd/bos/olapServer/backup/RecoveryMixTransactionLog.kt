package kd.bos.olapServer.backup

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.InputStream
import java.io.StringReader

import kd.bos.olapServer.backup.sequenceLog.FaultToleranceCustomer
import kd.bos.olapServer.backup.sequenceLog.ISeqLogReader
import kd.bos.olapServer.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.SaveCommandExecutor
import kd.bos.olapServer.tools.JsonHelper

/**
 * Rebuilds a cube from an optional backup and the cube's transaction log.
 *
 * The backup (the stream CubeBackup writes) is restored first and gives the version the log is
 * replayed after; without a backup the whole log is replayed. The log folder holds the
 * "commands_<start>_<end>.log" files (and their ".logz" archives), whose entries are
 * "<id>#<command json>"; a save command is followed by its value lines up to an empty line.
 * Entries run in id order, and a command that fails is reported and skipped.
 */
class RecoveryMixTransactionLog(
        private val olapWorkspace: OlapWorkspace,
        private val cubeName: String,
        private val rootPath: String,
        private val backupStream: InputStream?,
        private val transactionLogPath: String) {

    private class LogEntry(val command: CommandInfo, val values: String)

    fun rebuildCube() {
        var version = 0L
        if (backupStream != null) {
            val recovery = CubeRecovery(olapWorkspace, cubeName, rootPath, DataInputStream(BufferedInputStream(backupStream)))
            recovery.recovery()
            version = recovery.version
        }

        val setting = SeqLogSetting(transactionLogPath, SeqLogSetting.LOG_PREFIX)
        val logEntry = SeqLogDirectoryEntry(setting, SeqLogSetting.LOG_SUFFIX, SeqLogSetting.LOG_ZIP_SUFFIX)
        val customer = FaultToleranceCustomer<LogEntry>(maxWaitingEntries, version + 1) { id, entry -> execute(id, entry) }
        logEntry.read(version + 1).use { reader ->
            var line = readLine(reader)
            while (line != null) {
                if (!isEntryLine(line)) {
                    line = readLine(reader)
                    continue
                }
                val (id, text) = SeqLogSetting.parseLogLine(line)
                val command = JsonHelper.mapper.readValue(text, CommandInfo::class.java)
                val values = StringBuilder()
                line = readLine(reader)
                if (command is SaveCommandInfo) {
                    while (line != null && line.isNotEmpty() && !isEntryLine(line)) {
                        values.append(line).appendLine()
                        line = readLine(reader)
                    }
                }
                // Entries up to the backup's version are already in the restored cube.
                if (id > version) {
                    customer.deal(id, LogEntry(command, values.toString()))
                }
            }
        }
        customer.flush()
    }

    private fun readLine(reader: ISeqLogReader): String? = if (reader.hasNext()) reader.next() else null

    /**
     * An entry starts with its id and '#'; value lines are JSON arrays and empty lines end them.
     */
    private fun isEntryLine(line: String): Boolean {
        val index = line.indexOf('#')
        return index > 0 && (0 until index).all { line[it] in '0'..'9' }
    }

    private fun execute(id: Long, entry: LogEntry) {
        val context = CommandContext()
        OlapContext.push(context)
        try {
            when (val command = entry.command) {
                is MetadataCommandInfo -> MetadataCommandExecutor(command, olapWorkspace, cubeName, context).run()
                is SaveCommandInfo -> {
                    val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
                    cubeWorkspace.metadataLock.enterRead {
                        SaveCommandExecutor(cubeWorkspace, command, BufferedReader(StringReader(entry.values))).write()
                    }
                }
                is ComputingCommandInfo -> {
                    val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
                    cubeWorkspace.metadataLock.enterRead {
                        ComputingCommandExecutor(command, olapWorkspace, cubeWorkspace).run()
                    }
                }
                else -> println("事务日志 $id 的命令不需要重做: ${command.javaClass.simpleName}")
            }
        } catch (ex: Exception) {
            println("执行错误的命令: $id - ${entry.command}")
            println(ex.message)
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    companion object {
        /**
         * How many entries may wait for a missing earlier id before it is given up.
         */
        private const val maxWaitingEntries = 1024
    }
}
