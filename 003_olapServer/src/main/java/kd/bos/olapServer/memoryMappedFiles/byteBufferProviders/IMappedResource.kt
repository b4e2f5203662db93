package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

interface IMappedResource {
    /**
     * 映射缓冲区
     *
     * @param position 开始位置
     * @param size     大小
     * @param byteOrder 字节序，默认为大端序
     * @return 映射的缓冲区
     */
    fun map(position: Long, size: Long, byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN): IByteBuffer
    fun isFree(): Boolean
    fun delete()

}
