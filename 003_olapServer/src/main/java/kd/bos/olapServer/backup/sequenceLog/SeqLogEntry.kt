/*
 * Base for a log item with a version range that can open a reader.
 */
package kd.bos.olapServer.backup.sequenceLog

abstract class SeqLogEntry(protected val setting : SeqLogSetting)
{
    abstract val start:Long

    abstract val end:Long

    abstract fun read(version:Long): ISeqLogReader

}
