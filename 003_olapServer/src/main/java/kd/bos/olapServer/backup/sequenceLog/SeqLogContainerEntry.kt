/*
 * Base for entries that hold child entries and present them as one version range. Children are
 * loaded once through getEntriesCore, sorted by start and cached; start is the first child's start
 * and end the last child's end, both 0 when there are none. read keeps the children that cover the
 * requested version or start at or after it, opens a reader on each in order, and joins them into
 * one reader.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable

import kd.bos.olapServer.tools.Res

abstract class SeqLogContainerEntry<T: SeqLogEntry>(setting: SeqLogSetting): SeqLogEntry(setting)
{
    override  val start: Long
        get() = if (entries.isEmpty()) 0 else entries[0].start

    override  val end: Long
        get() = if (entries.isEmpty()) 0 else entries.last().end

    private var _entries:Array<T>? = null
    val entries:Array<T>
        get()
        {
            if (_entries == null){
                _entries = getEntriesCore()
                if (_entries!!.size > 1){
                    _entries!!.sortBy { x -> x.start}
                }
            }
            return   _entries!!
        }

    /**
     * Stores the array as given, without the sort done on first load, while start and end read its
     * first and last elements.
     */
    fun resetEntries(newEntries:Array<T>)
    {
        this@SeqLogContainerEntry._entries = newEntries
    }

    protected abstract fun getEntriesCore(): Array<T>

    final override  fun read(version: Long): ISeqLogReader {
        // With children [1,50], [51,100], [101,150] and version 75, the first is dropped since 50
        // < 75, the second is kept since it covers 75, and the third is kept since its start is
        // not below 75.
        return JoinReader(entries.filter { x ->
            if (x.start < version){
                return@filter x.start <=version && x.end >= version
            }
            else{
                return@filter true
            }

        }.let { list ->
            val opened = ArrayList<ISeqLogReader>()
            // If opening a child fails, readers already opened are closed, and any close errors
            // are attached as suppressed to the original exception.
            try {
                list.forEach { x -> opened.add(x.read(version)) }
            } catch (e: Throwable) {
                opened.forEach { r ->
                    try { r.close() } catch (t: Throwable) { e.addSuppressed(t) }
                }
                throw e
            }
            opened
        })
    }

    // Reads the given readers one after another as a single sequence.
    private class JoinReader(private val readers: List<ISeqLogReader>) : ISeqLogReader
    {
        private var index: Int = 0
        private var curReader: ISeqLogReader? = if (readers.isNotEmpty()) readers[index]  else null

        override  fun hasNext(): Boolean {
            val curReader1 = curReader
            if (curReader1 == null){
                return false
            }

            if (curReader1.hasNext()){
                return true
            }

            // When the current reader is exhausted, moves to the next one and checks again; after
            // the last, curReader becomes null and hasNext stays false.
            curReader  = if(index < readers.size - 1) readers[++index] else null
            return hasNext()
        }

        override  fun next(): String {
            if (curReader != null){
                return curReader!!.next()
            }
            throw Res.getRuntimeException(Res.CommonException_9)
        }

        override   fun close() {
            readers.forEach{
                (it as? Closeable)?.close()
            }
        }
    }

}
