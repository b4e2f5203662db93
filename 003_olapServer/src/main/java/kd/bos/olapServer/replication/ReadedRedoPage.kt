/*
 * Walks the records packed in one log page, turning each fixed head plus its body bytes into a
 * RedoRecord.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import kd.bos.olapServer.tools.Res

/**
 * 读取的日志页
 */
class ReadedRedoPage : RedoPage(), Iterator<RedoRecord> {
    override fun hasNext(): Boolean {
        // Position 0 marks a fresh read, so skip the 22-byte head and stop at the stored length.
        if (buffer.position() == 0) {
            buffer.position(pageHeadSize)
            buffer.limit(len.toInt())
        }
        return buffer.hasRemaining()
    }

    override fun next(): RedoRecord {
        checkValidPage()
        // Reads 2+4+8 = 14 bytes, the record head size.
        val head = RedoRecordHead(buffer.short, buffer.int, buffer.long)
        val body = ByteBuffer.allocate(head.length)
        buffer.get(body.array(), 0, head.length)
        return RedoRecord(head, body)
    }

    /**
     * 版本大于0的页不允许解析日志
     */
    private fun checkValidPage() {
        if (version > 0) {
            throw Res.getRuntimeException(Res.ReadedRedoPageException_1, version)
        }
    }
}
