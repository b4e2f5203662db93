/*
 * Builds keys by taking the next value from each run-length reader, one reader per key position;
 * the first reader returning -1 marks the end.
 */
package kd.bos.olapServer.backup.bigFile

import java.io.Closeable

class RunLengthDimensionKeyReader(private val readers: Array<RunLengthIntListReader>) : Closeable {
    fun read(values: IntArray): Boolean {
        // values must not be longer than readers.
        for (i in values.indices) {
            values[i] = readers[i].read()
        }
        return values[0] != -1
    }

    override fun close() {
        readers.forEach(RunLengthIntListReader::close)
    }
}
