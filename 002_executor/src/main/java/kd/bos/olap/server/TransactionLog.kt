package kd.bos.olap.server

import java.io.Closeable
import java.nio.file.Paths

import kd.bos.olapServer.backup.sequenceLog.LogMessage
import kd.bos.olapServer.backup.sequenceLog.SeqLogFileWriterManager
import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting

/**
 * The transaction log of each cube: <root>/<cube>/commands_<start>_<end>.log, a "<transactionVersion>#<command>"
 * entry a command, a save command followed by its value lines and an empty line (what transactionLogRedo replays).
 */
class TransactionLog(private val rootPath: String) : Closeable {
    private val writers = HashMap<String, SeqLogFileWriterManager>()

    @Synchronized
    fun write(cubeName: String, transactionVersion: Long, text: String) {
        val writer = writers.getOrPut(cubeName) {
            SeqLogFileWriterManager(Paths.get(rootPath, cubeName).toString(), transactionVersion, transactionVersion - 1,
                    SeqLogSetting.LOG_PREFIX, SeqLogSetting.LOG_SUFFIX)
        }
        val message = LogMessage()
        message.setCommand(transactionVersion, text)
        writer.write(transactionVersion, message.cmdData)
        writer.flush()
    }

    @Synchronized
    override fun close() = writers.values.forEach { it.close() }
}
