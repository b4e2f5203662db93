/*
 * Decodes one log record body according to its head type. INSERT and UPDATE bodies start with a
 * partition id, and UPDATE adds a row index. METADATA bodies carry DDL text, and CubeRecover
 * bodies carry an MD5. Each accessor checks the type with require, so asking for the wrong part
 * throws IllegalArgumentException. getRow and getMeasures set the body position themselves, so
 * every call reads from a fixed offset.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding

/**
 * 重做日志记录
 */
data class RedoRecord(val head: RedoRecordHead, val body: ByteBuffer) {

    val partitionId: Int get() {
        require(head.type == RedoType.INSERT || head.type == RedoType.UPDATE)
        return body.getInt(0)
    }

    val rowIndex: Int get() {
        require(head.type == RedoType.UPDATE)
        return body.getInt(4)
    }

    /**
     * 在Update情况下获取指标列值
     */
    fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE)
        // Measures follow the partition id (bytes 0-3) and the row index (bytes 4-7).
        body.position(8)
        val decoder = Encoding()
        repeat(row.values.count) {
            val measureHead = RedoRecordMeasureHead(body.short)
            // A numeric value is a 4-byte int, where 0 stands for null and the top bit is masked
            // off before decoding. Otherwise, length bytes of string code follow.
            if (measureHead.decodeType) {
                val value = body.int
                if (value == 0)
                    row.setMeasureValue(measureHead.index, null)
                else
                    row.setMeasureValue(measureHead.index, decoder.decode(value and 0x7fffffff))
            } else {
                val stringCodeBuf = ByteArray(measureHead.length)
                body.get(stringCodeBuf, 0, measureHead.length)
                row.setMeasureValue(measureHead.index, decoder.decode(stringCodeBuf, measureHead.length))
            }
        }
    }

    fun getRow(row: InputRow) {
        require(head.type == RedoType.INSERT)
        body.position(4)
        // Dimension values are 4-byte ints, one per key column, placed right after the partition
        // id.
        for (i in 0 until row.keys.count) {
            row.setDimensionValue(i, body.int)
        }
        val decoder = Encoding()
        repeat(row.values.count) {
            val measureHead = RedoRecordMeasureHead(body.short)
            if (measureHead.decodeType) {
                val value = body.int
                if (value == 0)
                    row.setMeasureValue(measureHead.index, null)
                else
                    row.setMeasureValue(measureHead.index, decoder.decode(value and 0x7fffffff))
            } else {
                val stringCodeBuf = ByteArray(measureHead.length)
                body.get(stringCodeBuf, 0, measureHead.length)
                row.setMeasureValue(measureHead.index, decoder.decode(stringCodeBuf, measureHead.length))
            }
        }
    }

    fun isEofCommand(): Boolean {
        require(head.type == RedoType.METADATA)
        // A zero byte at head.length-1 marks a terminated command.
        return body.limit() >= head.length && body[head.length - 1].toInt() == 0
    }

    fun getDDLCommand(): String {
        require(head.type == RedoType.METADATA && body.capacity() >= head.length) {
            "解析DDL命令失败,${head.type}:${head.length},${body.capacity()}"
        }
        return if (isEofCommand()) {
            // Drops the trailing zero: for example, a length of 6 keeps 5 bytes, and Kotlin's
            // String decodes them as UTF-8.
            String(body.array().copyOf(head.length - 1))
        } else {
            if (body.capacity() == head.length)
                String(body.array())
            else
                String(body.array().copyOf(head.length))
        }
    }

    fun getMd5(): ByteArray {
        require(head.type == RedoType.CubeRecover)
        // Returns the whole backing array, so its size is the buffer capacity.
        return body.array()
    }
}
