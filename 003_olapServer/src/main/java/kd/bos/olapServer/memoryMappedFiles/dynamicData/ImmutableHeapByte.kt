/*
 * Reads records from the content buffer of a HeapByteMetadata, where each record starts with a
 * length byte. A clone shares the same metadata, so closing any copy closes that metadata.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class ImmutableHeapByte(protected val metadata: HeapByteMetadata) : IImmutableHeapByte, Closeable, ICloneable<ImmutableHeapByte> {
    protected var bufferReader: IByteBuffer = metadata.contentBuffer

    /**
     * 从storeInt位置获取字节数组
     * @param position 位置>0
     */
    override fun get(position: Int, buffer: ByteArray): Int {
        require(position > 0)
        var curPosition = position.toLong()
        // A length byte b means b+3 payload bytes, so byte 7 reads 10 bytes starting at
        // position+1; byte 255 marks a chained record.
        val result = bufferReader.getByte(curPosition++).toIntNoNegative() + 3
        if (result == 255 + 3) {
            // A chained record stores a 4-byte next position and then 254 payload bytes; the
            // negated position tells the caller to continue with getMoreBytes.
            val nextPosition = bufferReader.getInt(curPosition)
            bufferReader.getByteArray(curPosition + 4, buffer, 0, 254)
            return -nextPosition
        }
        if (buffer.size < result) {
            throw IllegalArgumentException("存放值的地方的长度(" + buffer.size + ")<值的大小(" + result + ")")
        }
        bufferReader.getByteArray(curPosition, buffer, 0, result)
        return result
    }

    override fun clone(): ImmutableHeapByte {
        return ImmutableHeapByte(metadata)
    }

    override fun close() {
        metadata.close()
    }
}
