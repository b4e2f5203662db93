/*
 * Holds one command serialized as a single line, the id, '#' and the JSON, ending with the
 * platform line separator, in a ByteBuffer. setCommand serializes either a CommandInfo through the
 * shared Jackson mapper or an already-serialized string. A null command leaves an empty buffer.
 */
package kd.bos.olapServer.backup.sequenceLog

import com.fasterxml.jackson.core.io.NumberOutput

import java.nio.ByteBuffer

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

/**
 * 顺序写日志对应的日志信息
 *
 */
open class LogMessage {
    private var _cmdData = SeqLogFileWriter.getOrCreateByteBuffer()
    /**
     * Large enough for the decimal digits of any Long plus the '#' separator.
     */
    private val numberCache = ByteArray(32)

    val cmdData: ByteBuffer
        get() = _cmdData

    fun setCommand(id: Long, cmd: CommandInfo?) {
        if (cmd == null) {
            cmdData.limit(0)
            return
        }
        val cache = cmdData
        // A backing array of at most 16 KB is handed to the stream for reuse; for larger ones a
        // fresh 4 KB array is used instead.
        val reuse = cache.capacity() <= 0x4000
        var ros = RecycledByteArrayOutputStream(if (reuse) cache.array() else ByteArray(0x1000), null)
        val length = NumberOutput.outputLong(id, numberCache, 0)
        numberCache[length] = separatorByte
        ros.write(numberCache, 0, length + 1)
        JsonHelper.mapper.writeValue(ros, cmd)
        ros.write(lineSeparatorBytes)
        ros.flush()
        // Exposes only the bytes written; for example, id 42 gives 42#{...} followed by the line
        // separator.
        _cmdData = ByteBuffer.wrap(ros.array, 0, ros.size)
    }

    fun setCommand(id: Long, cmd: String) {
        _cmdData = commandToByteBuffer(_cmdData, id, cmd)
    }

    companion object {
        private val separatorByte = "#".toByteArray()[0]
        private val lineSeparatorBytes = System.lineSeparator()?.toByteArray() ?: ByteArray(0)

        internal fun commandToByteBuffer(cache: ByteBuffer?, id: Long, cmd: String): ByteBuffer {
            // A null cache is allowed and always leads to a fresh 4 KB array.
            val reuse = cache != null && cache.capacity() <= 0x4000
            val ros = RecycledByteArrayOutputStream(if (reuse) cache!!.array() else ByteArray(0x1000), null)
            val s = "$id#$cmd${System.lineSeparator()}"
            ros.write(s.toByteArray())
            ros.flush()
            return ByteBuffer.wrap(ros.array, 0, ros.size)
        }
    }
}
