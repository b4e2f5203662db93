package kd.bos.olapServer.tools

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.replication.ReadedRedoFile
import kd.bos.olapServer.replication.RedoRecord
import kd.bos.olapServer.replication.RedoType
import kd.bos.olapServer.replication.SlaveLSNContext

class RedoParser(private val startLSN: Long, private val endLSN: Long, private val redoPath: String, private val parseFilePath: String) {

    /**
     * Unfinished DDL text per cube id, kept across records and pages until the record flagged as
     * end of command arrives.
     */
    private var ddlCommands = HashMap<Int, StringBuilder>()

    fun parse() {
        val slaveLSNContext = SlaveLSNContext(startLSN, endLSN)
        val redoFile = ReadedRedoFile(redoPath, slaveLSNContext)

        val parseFile = File(parseFilePath)
        if (parseFile.isDirectory) {
            throw RuntimeException("$parseFilePath is a directory, but required a file.")
        }
        // FileOutputStream creates or truncates the file, and its parent directory must already
        // exist. use closes the writer also when parsing throws.
        val sw = BufferedWriter(OutputStreamWriter(FileOutputStream(parseFile)))
        sw.use {
            while (redoFile.hasNext()) {
                val redoPage = redoFile.next()

                // get lsn, version and timestamp
                val lsn = redoPage.getLSN()
                val version = redoPage.getVersion()
                // The date comes from the page, so all records of one page share lsn, version and
                // date.
                val sdf = SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE)
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss")
                val date = sdf.format(redoPage.getTimestamp())

                while (redoPage.hasNext()) {
                    val redoRecord = redoPage.next()

                    // parse DML / DDL and so on
                    when (redoRecord.getHead().getType()) {
                        RedoType.INSERT, RedoType.UPDATE ->
                            parseDMLRecord(lsn, version, date, redoRecord, sw)
                        RedoType.METADATA -> {        // DDL
                            parseDDLRecord(lsn, version, date, redoRecord, sw)
                        }
                        RedoType.CubeRecover -> {
                            parseCubeRecoverRecord(lsn, version, date, redoRecord, sw)
                        }
                    }
                }
            }
        }
    }

    private fun parseCubeRecoverRecord(
        lsn: Long, version: Byte, date: String,
        redoRecord: RedoRecord, sw: Writer
    ) {
        sw.append(
            "[$lsn $version $date] cubeID: ${redoRecord.getHead().getCubeId()}, tid: ${redoRecord.getHead().getTid()}, cubeRecover\n"
        )
    }

    private fun parseDDLRecord(
        lsn: Long, version: Byte, date: String, redoRecord: RedoRecord,
        sw: Writer
    ) {

        // A command split over several records is printed once, tagged with the lsn and tid of its
        // last record. A command that never ends is never printed.
        var ddlUnit = ddlCommands[redoRecord.getHead().getCubeId()]
        if (ddlUnit == null) {
            // A command that ends in its first record is written at once without buffering.
            if (redoRecord.isEofCommand()) {
                sw.append(
                    "[$lsn $version $date] cubeID: ${redoRecord.getHead().getCubeId()}, tid: ${redoRecord.getHead().getTid()}, ${redoRecord.getDDLCommand()}\n"
                )
            } else {
                ddlCommands[redoRecord.getHead().getCubeId()] = StringBuilder(redoRecord.getDDLCommand())
            }
        } else {
            ddlUnit.append(redoRecord.getDDLCommand())
            if (redoRecord.isEofCommand()) {
                sw.append(
                    "[$lsn $version $date] cubeID: ${redoRecord.getHead().getCubeId()}, tid: ${redoRecord.getHead().getTid()}, $ddlUnit\n"
                )
                ddlCommands.remove(redoRecord.getHead().getCubeId())
            }
        }
    }

    private fun parseDMLRecord(
        lsn: Long, version: Byte, date: String, redoRecord: RedoRecord,
        sw: Writer
    ) {
        when (redoRecord.getHead().getType()) {
            RedoType.INSERT -> {
                sw.append("[$lsn $version $date] cubeID: ${redoRecord.getHead().getCubeId()}, " +
                        "tid: ${redoRecord.getHead().getTid()}, insert\n")
            }
            RedoType.UPDATE -> {
                sw.append(
                    "[$lsn $version $date] cubeID: ${redoRecord.getHead().getCubeId()}, tid: ${redoRecord.getHead().getTid()}, " +
                            "update, partitionID: ${redoRecord.getPartitionId()}, rowIndex: ${redoRecord.getRowIndex()}\n"
                )
            }
            else -> throw NotSupportedException(
                "Don't support such type: ${redoRecord.getHead().getType().name}"
            )
        }
    }
}
