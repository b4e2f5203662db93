package kd.bos.olapServer.backup.sequenceLog

import java.io.InputStream
import java.nio.file.Paths

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * One file inside a 7z archive. Its range is parsed from the entry name.
 */
class SeqLog7zItemEntry(private val parent: SeqLog7zEntry, private val entry: SevenZArchiveEntry, setting: SeqLogSetting)
    : SeqLogEntry(setting)
{
    override val start: Long
    override val end: Long

    init {
        val name = entry.name
        val versions = SeqLogSetting.getStartAndEnd(name, setting.prefix.length)
        start = versions.first
        end = versions.second
    }

    override fun read(version: Long): ISeqLogReader {
        require(version <= end) { "This file should not be read." }
        // Each read opens its own archive and scans forward to the matching entry. The returned
        // reader owns the opened archive and closes it when it is closed.
        val archive = SevenZFile(Paths.get(setting.rootPath, parent.filename).toFile())
        var haveFlg = false
        var currentEntry = archive.nextEntry
        while (currentEntry != null)
        {
            if (entry.name == currentEntry.name)
            {
                haveFlg = true
                break
            }

            currentEntry = archive.nextEntry
        }
        if (!haveFlg)
        {
            archive.close()
            // This throws IllegalArgumentException once the archive has been closed.
            require(false) { "can find ${entry.name} in ${Paths.get(setting.rootPath,parent.filename)}" }
        }

        val reader = SeqLogFileReader(SevenZInputStream(archive))
        // When version equals start, reading begins at the top with no skip.
        if (version > start)
        {
            reader.skip(version)
        }
        return reader
    }

    private class SevenZInputStream(private val file: SevenZFile): InputStream() {

        override fun read(): Int {
            return file.read()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            return  file.read(b, off, len)
        }

        override fun close() {
            file.close()
        }
    }
}
