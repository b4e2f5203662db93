package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * Positions and sizes are Long, so addressing is not limited to the Int range of
 * java.nio.ByteBuffer. slice gives a view whose positions start at zero. In the read-only
 * implementations a slice at position 20 of a buffer at offset 100 starts at offset 120.
 */
interface IByteBuffer : Closeable {
    /**
     * 容量
     */
    val capacity:Long

    /**
     * 读取字节
     * @param position 位置
     * @return
     */
    fun getByte(position: Long): Byte

    /**
     * 放入字节
     * @param position 位置
     * @param value 值
     */
    fun putByte(position: Long,value: Byte)

    /**
     * 读取char
     * @param position
     * @return
     */
    fun getChar(position: Long): Char

    /**
     * 放入char
     * @param position
     * @param value
     */
    fun putChar(position: Long, value: Char)

    /**
     * 读取short
     * @param position
     * @return
     */
    fun getShort(position: Long): Short

    /**
     * 放入short
     * @param position
     * @param value
     */
    fun putShort(position: Long, value: Short)

    /**
     * 读取int
     * @param position
     * @return
     */
    fun getInt(position: Long): Int

    /**
     * 放入int
     * @param position
     * @param value
     */
    fun putInt(position: Long, value: Int)

    /**
     * 读取long
     * @param position
     * @return
     */
    fun getLong(position: Long): Long

    /**
     * 放入long
     * @param position
     * @param value
     */
    fun putLong(position: Long, value: Long)

    /**
     * 读取字节数组
     * @param position
     * @param value
     */
    fun getByteArray(position: Long, value: ByteArray)

    /**
     * 放入字节数组
     * @param position
     * @param value
     */
    fun putByteArray(position: Long, value: ByteArray)

    /**
     * 读取字节数组
     * @param position
     * @param value
     */
    fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int)

    /**
     * 放入字节数组
     * @param position
     * @param value
     */
    fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int)

    /**
     * 复制字节
     * @param position
     * @param value
     */
    fun copy( position: Long, value: IByteBuffer)

    /**
     * 复制字节
     * @param position
     * @param value
     * @param offset
     * @param length
     */
    fun copy( position: Long, value: IByteBuffer, offset: Long, length: Long)

    /**
     * 切分
     * @param position
     * @param size
     * @return
     */
    fun slice(position: Long,size: Long): IByteBuffer

    /**
     * Read-only implementations throw ReadOnlyBufferException here rather than doing nothing, so
     * callers must not force a read-only buffer.
     */
    fun force()
    /**
     * 清空数据
     */
    fun clearData()

    /**
     * 清空数据
     * @param position
     * @param size
     */
    fun clearData(position: Long, size: Long)

    /**
     * 填充固定数据
     * @param position
     * @param size
     * @param value
     */
    fun fill(position: Long, size: Long, value: Byte)

}
