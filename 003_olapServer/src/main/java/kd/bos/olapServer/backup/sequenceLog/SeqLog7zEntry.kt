/*
 * Represents one 7z archive of sequence-log files and builds such archives. The start and end
 * versions are parsed from the archive's file name when the object is built, so they are known
 * without opening it. The items inside are listed only when the container's entries are first
 * needed, one SeqLog7zItemEntry per archive entry. create7zFile packs SeqLogFileEntry files into a
 * new archive under the root path and returns an entry for it.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Paths

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile

class SeqLog7zEntry(public val filename: String, setting: SeqLogSetting)
    : SeqLogContainerEntry<SeqLog7zItemEntry>(setting)
{
    override val start: Long
    override val end: Long

    init
    {
        // Start and end come from the name, with the prefix length passed along; these override
        // the container's getters, which would otherwise open the archive to read its children.
        val versions = SeqLogSetting.getStartAndEnd(filename, setting.prefix.length)
        start = versions.first
        end = versions.second
    }

    override fun getEntriesCore(): Array<SeqLog7zItemEntry>
    {
        val result = ArrayList<SeqLog7zItemEntry>()
        // The archive is opened only to list its entries, and use closes it even if building an
        // item fails; each item is given this archive entry.
        SevenZFile(Paths.get(setting.rootPath, filename).toFile()).use{
            var elem = it.entries
            for (i in elem){
                result.add(SeqLog7zItemEntry(this, i,setting))
            }
        }
        return  result.toTypedArray()
    }

    override fun toString(): String
    {
        return  "[$start,$end]" + filename
    }

    companion object
    {
        fun create7zFile(source:Array<SeqLogFileEntry>, target:String, setting:SeqLogSetting): SeqLog7zEntry
        {
            val rootPath = setting.rootPath
            // The archive is written to a temporary file first and renamed once complete.
            val tmpFile = Paths.get(rootPath,"$target.tmp").toFile()
            var renamed:Boolean = false
            try
            {

                // An existing temporary file with the same name is removed first, so the new
                // archive starts empty.
                if(tmpFile.exists()){
                    tmpFile.delete()
                }
                SevenZOutputFile(tmpFile).use { elem ->
                    val byteArrayCache = ByteArray(16384)
                    for (entry in source)
                    {
                        val ae= SevenZArchiveEntry()
                        val currentFile = File(entry.path)
                        ae.name = currentFile.name
                        elem.putArchiveEntry(ae)
                        // Each source file is stored under its bare file name and copied in 16 KB
                        // chunks until read returns -1; the input stream is closed before the
                        // archive entry is.
                        BufferedInputStream(FileInputStream(currentFile)).use{

                            var length = it.read(byteArrayCache)
                            while (length >= 0){
                                elem.write(byteArrayCache,0,length)
                                length = it.read(byteArrayCache)
                            }

                        }

                        elem.closeArchiveEntry()
                    }
                    elem.finish()
                }


                // If the rename fails, require throws IllegalArgumentException, renamed stays
                // false and the finally block deletes the temporary file.
                val renameTo = tmpFile.renameTo(Paths.get(rootPath, target).toFile())
                require(renameTo) { "$tmpFile rename to ${Paths.get(rootPath, target)} failed." }
                renamed = true

                return SeqLog7zEntry(target,setting)
            }
            finally {
                // Any failure before the rename leaves renamed false, so the partial archive is
                // removed; after a successful rename the temporary path no longer exists.
                if (!renamed)
                {
                    tmpFile.delete()
                }
            }
        }
    }

}
