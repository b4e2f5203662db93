package kd.bos.olapServer.replication

import java.nio.ByteBuffer

/**
 * Page 单个重做日志页(8k)
 *
 * 数据格式:
 *
 * +--------+------+----------+--------+------------+
 * | LSN-8B | V-1B | KEEP-1B  | TT-8B  | CRC-2B |
 * +--------+------+----------+--------+------------+
 * | LEN-2B | Body-8170B                            |
 * +--------+---------------------------------------+
 *
 * LSN: redo中该页的开始lsn
 * V: 当前写入文件的版本
 * KEEP: 保留
 * TT: 写入时间戳
 * CRC: 校验使用的crc校验值
 * LEN: 页内数据长度
 * Body: 存储的记录
 */
abstract class RedoPage {
    val buffer: ByteBuffer = ByteBuffer.allocate(bufferSize)

    /**
     * Current write position, which can differ from len stored in the header.
     */
    val size: Int get() = buffer.position()

    /**
     * Header offsets: LSN 0-7, V 8, KEEP 9, TT 10-17, CRC 18-19, LEN 20-21, 22 bytes in all; body
     * is 8192-22=8170.
     */
    val pageLSN get() = buffer.getLong(0)

    val LSN get() = buffer.getLong(0)

    val version get() = buffer.get(8)

    val reserved get() = buffer.get(9)

    val timestamp get() = buffer.getLong(10)

    val CRC get() = buffer.getShort(18)

    val len get() = buffer.getShort(20)

    companion object {
        const val bufferSize: Int = 8192
        const val pageHeadSize: Int = 22
    }
}
