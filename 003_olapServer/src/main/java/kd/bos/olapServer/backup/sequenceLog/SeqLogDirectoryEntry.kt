/*
 * Lists the sequence-log root directory and turns each name starting with the prefix into a child:
 * a 7z archive entry for the archive suffix, a plain file entry for the log suffix. Other names
 * are skipped, and a null listing gives no children.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.File

class SeqLogDirectoryEntry(setting: SeqLogSetting, private val fileSuffix:String, private val zipSuffix:String )
    : SeqLogContainerEntry<SeqLogEntry>(setting)
{
    override fun getEntriesCore(): Array<SeqLogEntry>
    {
        val result = ArrayList<SeqLogEntry>()
        for (fi in File(setting.rootPath).listFiles() ?: emptyArray())
        {
            val name = fi.name
            if (name.startsWith(setting.prefix))
            {
                // The archive suffix is tested first, so a name ending in both suffixes becomes an
                // archive entry.
                if (name.endsWith(zipSuffix))
                {
                    result.add(SeqLog7zEntry(name, setting))
                }
                else if (name.endsWith(fileSuffix))
                {
                    result.add(SeqLogFileEntry(name, setting))
                }
            }
        }
        return  result.toTypedArray()
    }
}
