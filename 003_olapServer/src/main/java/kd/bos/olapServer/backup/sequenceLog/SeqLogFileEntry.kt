/*
 * A single plain sequence-log file whose versions are parsed from its name, readable from a given
 * version.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.File
import java.io.FileInputStream
import java.nio.file.Paths

class SeqLogFileEntry(private val filename: String, setting: SeqLogSetting): SeqLogEntry(setting)
{
    override val start: Long
    override val end: Long

    init {
        val versions = SeqLogSetting.getStartAndEnd(filename, setting.prefix.length)
        start = versions.first

        val endValue = versions.second
        // When the parsed start is below the parsed end, that end is used, so (100, 250) gives
        // 250; otherwise SeqLogSetting.getLastId is asked with the file and the parsed end.
        end = if (start < endValue) endValue else SeqLogSetting.getLastId(File(path), endValue)
    }


    public val path:String
        get()
        {
            return Paths.get(setting.rootPath, filename).toString()
        }

    override  fun  read(version: Long): ISeqLogReader
    {
        // A version past end fails with IllegalArgumentException; only a version above start calls
        // skip, otherwise reading begins at the file's start.
        require(version <= end) { "Should not read $path." }
        val reader = SeqLogFileReader(FileInputStream(path))
        if (version > start){
            reader.skip(version)
        }
        return reader
    }

    override  fun toString(): String {
        return  "[$start,$end]$filename"
    }
}
