/*
 * Reads the format written by IntArrayOutputStream: a leading int count, read at construction,
 * then that many big-endian ints.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream

import kotlin.collections.IntIterator

class IntArrayInputStream(stream: InputStream) : IntIterator() {
    private val reader = DataInputStream(stream)
    val size: Int
    private var readCount: Int = 0

    // Int类型数据流的标志
    val dataTypeFlag: Short
        get() = 2

    init {
        size = reader.readInt()
    }

    override fun nextInt(): Int {
        readCount++
        return reader.readInt()
    }

    override fun hasNext(): Boolean {
        return readCount < size
    }

    /**
     * Reads size more ints regardless of readCount, so call it before any nextInt or the stream
     * runs short.
     */
    fun toIntArray(): IntArray {
        return IntArray(size) {
            nextInt()
        }
    }

    constructor(bytes: ByteArray) : this(ByteArrayInputStream(bytes))
}
