/*
 * Reads a sequence log as text lines, always holding the next line ahead of time. hasNext only
 * checks that held line, and next and readLine return it while reading the one after. skip moves
 * the held line forward to the first line that contains '#' and whose id is at least the given
 * version.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

import kd.bos.olapServer.tools.Res

class SeqLogFileReader(input: InputStream) : ISeqLogReader {

    private val _reader = BufferedReader(InputStreamReader(input))

    /**
     * The first line is read in the constructor, so hasNext is correct before any call to next.
     */
    private var _line: String? = _reader.readLine()

    override fun hasNext(): Boolean {
        return _line != null
    }

    override fun next(): String {
        val result = _line
        if (result != null) {
            _line = _reader.readLine()
        }
        return result ?: throw Res.getRuntimeException(Res.CommonException_9)
    }

    fun skip(version: Long) {
        var line = _line
        while (line != null && (!line.contains('#') || SeqLogSetting.parseLogId(line) < version)) {
            line = _reader.readLine()
        }
        _line = line
    }

    /**
     * Works like next, but returns null at the end of input instead of throwing.
     */
    fun readLine(): String? {
        val result = _line
        if (result != null) {
            _line = _reader.readLine()
        }
        return result
    }

    override fun close() = _reader.close()
}
