/*
 * Writes an int count followed by each value as a big-endian int, so an IntArray of 3 gives count
 * 3 and 16 bytes.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.DataOutputStream
import java.io.OutputStream

import kotlin.collections.IntIterator

class IntArrayOutputStream(val source: IntIterator, sourceSize: Int) : IBoxedOutputStream {
    override val minCapacity = sourceSize * 4

    // Int类型数据流的标志
    override val dataTypeFlag: Short
        get() = 2

    override fun write(stream: OutputStream) {
        val dataStream = DataOutputStream(stream)
        // The count comes from sourceSize, not from how many values the iterator yields.
        dataStream.writeInt(minCapacity / 4)
        while (source.hasNext()) {
            val value = source.next()
            dataStream.writeInt(value)
        }

        dataStream.flush()
    }

    constructor(source: IntArray) : this(source.iterator(), source.size)
}
