/*
 * Manages the active sequence log file. write appends each command buffer and raises the end id.
 * read flushes the file and opens a reader positioned at a version. splitFile closes the active
 * file and renames it to a name carrying its current start and end ids. It then opens a new file
 * that starts at end + 1. Between splits, the file on disk keeps the name it was opened with, even
 * as _end grows.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.file.Paths
import kotlin.math.max

class SeqLogFileWriterManager(
    private val logDirectory: String,
    private var _start: Long,
    private var _end: Long,
    private val filePrefix: String,
    private val fileSuffix: String,
    filePath: String
) : SeqLogEntry(SeqLogSetting(logDirectory, filePrefix)), Closeable {

    private var _file = File(filePath)

    private var _writer = SeqLogFileWriter(_file)

    constructor(logDirectory: String, _start: Long, _end: Long, filePrefix: String, fileSuffix: String)
            : this(
        logDirectory,
        _start,
        _end,
        filePrefix,
        fileSuffix,
        Paths.get(
            logDirectory,
            SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)
        ).toString()
    )

    override val start: Long
        get() = _start

    override val end: Long
        get() = _end

    fun write(id: Long, command: ByteBuffer) {
        require(id > 0) { "id($id) must >= 0" }
        _writer.write(command)
        _end = max(_end, id)
    }

    override fun read(version: Long): ISeqLogReader {
        // Flushing first makes commands that were written but still buffered visible to the new
        // reader.
        flush()

        // Versions beyond _end have no lines in this file.
        require(version <= _end) { "Should not read $_file." }

        val reader = SeqLogFileReader(FileInputStream(_file))
        // When version is at or before _start, the reader starts at the first line of the file.
        if (version > _start) {
            reader.skip(version)
        }

        return reader
    }

    fun splitFile(): SeqLogFileEntry {

        flush()
        _writer.close()

        val result = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)).toFile()

        require(_file.renameTo(result)) { "$_file rename to $result failed!" }

        // For example, after closing a file covering ids 1 to 100, the new file is named with
        // start 101 and end 100 until later writes raise _end.
        _start = _end + 1

        _file = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)).toFile()

        _writer = SeqLogFileWriter(_file)

        return SeqLogFileEntry(result.name, SeqLogSetting(logDirectory, filePrefix))
    }

    fun flush() {
        _writer.flush()
    }

    override fun close() {
        _writer.close()
    }
}
