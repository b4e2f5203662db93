/*
 * Presents a list of ints as a read-only list of decoded values. Each int is either an inline
 * encoded value, an offset into a byte heap, or zero for null. Decoding goes through the shared
 * encoding and reuses one EncodeContext buffer.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt

abstract class AbstractImmutableListAny<TListInt : IImmutableListInt, THeapByte : IImmutableHeapByte>(
        protected val listInt: TListInt,
        protected val heap: THeapByte,
        protected val encoding: IEncoding
) : IImmutableList<Any?>, Closeable {
    protected val encodeContext = EncodeContext()
    override fun get(index: Int): Any? {
        val value = listInt[index]
        // A negative entry carries its value in the low 31 bits, and a positive entry is a heap
        // offset.
        return if (value < 0) {
            encoding.decode(value and 0x7FFFFFFF)
        } else if (value > 0) {
            // The heap copies into the context's cached array; a negative length means the value
            // did not fit there.
            val len = heap[value, encodeContext.byteArray]
            if (len < 0) {
                // 数据放不下缓存时，读取到单独的byte[]中
                val buffer = heap.getMoreBytes(len, encodeContext.current)
                encoding.decode(buffer, buffer.size)
            } else {
                encoding.decode(encodeContext.current, len)
            }
        } else {
            null
        }
    }

    override val count get() = listInt.count

    override fun close() {
        (listInt as? Closeable)?.close()
        (heap as? Closeable)?.close()
    }
}
