/*
 * Turns the redo records between two LSNs into a readable text log, one line per record, written
 * to parseFilePath. parse walks each page of ReadedRedoFile, formats the page's LSN, version and
 * timestamp once, and hands each record to a per-type writer. A DDL command may span several
 * records, so parseDDLRecord buffers its parts per cube ID in ddlCommands until the closing record
 * arrives. The output therefore depends on records being fed in order.
 */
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
     * Holds pending DDL text keyed by cube ID; an entry exists only between the first part of a
     * split command and its EOF part.
     */
    private var ddlCommands = HashMap<Int, StringBuilder>()

    fun parse() {
        val slaveLSNContext = SlaveLSNContext(startLSN, endLSN)
        val redoFile = ReadedRedoFile(redoPath, slaveLSNContext)

        val parseFile = File(parseFilePath)
        // An existing file at this path is overwritten, because FileOutputStream truncates it.
        if (parseFile.isDirectory) {
            throw RuntimeException("$parseFilePath is a directory, but required a file.")
        }
        // No charset is given, so the platform default encoding is used; use closes the writer and
        // the file even if parsing throws.
        val sw = BufferedWriter(OutputStreamWriter(FileOutputStream(parseFile)))
        sw.use {
            while (redoFile.hasNext()) {
                val redoPage = redoFile.next()

                // get lsn, version and timestamp
                val lsn = redoPage.LSN
                val version = redoPage.version
                val sdf = SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE)
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss")
                // All records on this page share this prefix, so a record's printed LSN is the LSN
                // of its page.
                val date = sdf.format(redoPage.timestamp)

                while (redoPage.hasNext()) {
                    val redoRecord = redoPage.next()

                    // parse DML / DDL and so on
                    when (redoRecord.head.type) {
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
            "[$lsn $version $date] cubeID: ${redoRecord.head.cubeId}, tid: ${redoRecord.head.tid}, cubeRecover\n"
        )
    }

    private fun parseDDLRecord(
        lsn: Long, version: Byte, date: String, redoRecord: RedoRecord,
        sw: Writer
    ) {

        // Three cases are handled. A one-part command with no pending entry is printed at once,
        // and a first part without EOF starts a buffer. A later part is appended; on EOF the whole
        // text is printed with the last part's LSN and date, and the entry is removed.
        var ddlUnit = ddlCommands[redoRecord.head.cubeId]
        if (ddlUnit == null) {
            if (redoRecord.isEofCommand()) {
                sw.append(
                    "[$lsn $version $date] cubeID: ${redoRecord.head.cubeId}, tid: ${redoRecord.head.tid}, ${redoRecord.getDDLCommand()}\n"
                )
            } else {
                ddlCommands[redoRecord.head.cubeId] = StringBuilder(redoRecord.getDDLCommand())
            }
        } else {
            ddlUnit.append(redoRecord.getDDLCommand())
            if (redoRecord.isEofCommand()) {
                sw.append(
                    "[$lsn $version $date] cubeID: ${redoRecord.head.cubeId}, tid: ${redoRecord.head.tid}, $ddlUnit\n"
                )
                ddlCommands.remove(redoRecord.head.cubeId)
            }
        }
    }

    private fun parseDMLRecord(
        lsn: Long, version: Byte, date: String, redoRecord: RedoRecord,
        sw: Writer
    ) {
        // parse only sends INSERT and UPDATE here; updates also identify the changed row by
        // partition ID and row index.
        when (redoRecord.head.type) {
            RedoType.INSERT -> {
                sw.append("[$lsn $version $date] cubeID: ${redoRecord.head.cubeId}, " +
                        "tid: ${redoRecord.head.tid}, insert\n")
            }
            RedoType.UPDATE -> {
                sw.append(
                    "[$lsn $version $date] cubeID: ${redoRecord.head.cubeId}, tid: ${redoRecord.head.tid}, " +
                            "update, partitionID: ${redoRecord.partitionId}, rowIndex: ${redoRecord.rowIndex}\n"
                )
            }
            else -> throw NotSupportedException(
                "Don't support such type: ${redoRecord.head.type.name}"
            )
        }
    }
}
