/*
 * Manages a byte heap in a memory-mapped buffer, with per-size free lists whose heads live in
 * metadata. Each node starts with a size code. Values of 3 to 257 bytes fit in one node with code
 * size - 3. Longer values become a chain of 254-byte nodes with code 0xff and a 4-byte next
 * pointer, ending in an ordinary tail node. Freed nodes are pushed onto the list for their code,
 * with the link written over their first 4 bytes. Allocation takes from that list before extending
 * the end of the buffer. Position 0 never holds a node, so 0 serves both as an empty list head and
 * as update's signal to allocate.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getRuntimeException
import kotlin.math.min

internal class MutableHeapByte(metadata: HeapByteMetadata) : ImmutableHeapByte(metadata), IMutableHeapByte, IDataContainer {

    // 文件映射的缓冲区的最大长度
    private var _bufferSize: Long = bufferReader.capacity

    override fun update(oldPosition: Int, value: ByteArray, len: Int): Int {
        require(oldPosition >= 0 && value.size >= len && len >= 3)

        if (oldPosition == 0) {
            return add(value, len)
        }

        var position = oldPosition.toLong()
        // A matching size code means the new bytes fit the old node exactly; chains and nodes of
        // other sizes are freed and allocated again.
        val oldLength = bufferReader.getByte(position++).toIntNoNegative()
        if (oldLength == 0xff || len - 3 != oldLength) {
            remove(oldPosition)
            return add(value, len)
        }

        bufferReader.putByteArray(position, value, 0, len)
        return oldPosition
    }

    override fun remove(position: Int) {
        require(position > 0)

        var length = bufferReader.getByte(position.toLong()).toIntNoNegative()
        val oldHead = metadata.getHeadFreeNodeByIndex(length)

        var cur = position
        var pre = -1
        // Each chain node's next pointer is read before that node is overwritten, and the nodes
        // are pushed onto the 0xff free list in chain order.
        while (length == 0xff) {
            val next = bufferReader.getInt((cur + 1).toLong())

            if (pre == -1) {
                metadata.setHeadFreeNodeByIndex(0xff, cur)
            } else {
                bufferReader.putInt(pre.toLong(), cur)
            }

            pre = cur
            cur = next
            length = bufferReader.getByte(cur.toLong()).toIntNoNegative()
        }

        // The old 0xff head is linked after the last chain node, and the tail node then joins the
        // free list for its own size.
        if (pre >= 0) {
            bufferReader.putInt(pre.toLong(), oldHead)
        }

        bufferReader.putInt(cur.toLong(), metadata.getHeadFreeNodeByIndex(length))
        metadata.setHeadFreeNodeByIndex(length, cur)
    }

    override fun force() {
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }

    override fun clone(): ImmutableHeapByte {
        throw NotSupportedException()
    }

    private fun add(value: ByteArray, len: Int): Int {
        require(value.size >= len && len >= 3)

        if (len < 0xff + 3) {
            return addCore(value, 0, len)
        }

        // Splits from the end in 254-byte chunks. For len 600, a 92-byte tail starts at 508, then
        // the chunks at 254 and 0 are written, each pointing to the next, and the first is
        // returned. For len 510, the tail would be only 2 bytes, so it becomes 256 bytes starting
        // at 254.
        var start = len - (len % 0xfe)
        if (len - start <= 3 && start >= 0xfe) {
            start -= 0xfe
        }

        var result = addCore(value, start, len - start)
        start -= 0xfe
        while (start >= 0) {
            result = addCore(value, start, 0xfe, result)
            start -= 0xfe
        }

        return result
    }

    private fun addCore(value: ByteArray, start: Int, size: Int, nextNode: Int = -1): Int {
        var index: Int
        if (nextNode < 0) {
            require(value.size >= start + size && (3 <= size && 0xff + 2 >= size))
            index = size - 3
        } else {
            require(value.size >= start + size && size == 254)
            index = 0xff
        }

        var startPosition = metadata.getHeadFreeNodeByIndex(index).toLong()
        if (startPosition != 0L) {
            metadata.setHeadFreeNodeByIndex(index, bufferReader.getInt(startPosition)) // 出队
        } else {
            startPosition = metadata.lastPosition.toLong()

            // A node takes its code plus 4 bytes: one size byte and code + 3 data bytes, or for a
            // chain node 1 + 4 + 254 = 259.
            val nextNodePosition = startPosition + index + 4
            if (nextNodePosition > _bufferSize) {
                if (nextNodePosition > Int.MAX_VALUE) {
                    throw Res.MutableHeapByteException_1.getRuntimeException()
                }

                reallocate()
            }

            // 分配空间之后才调用这些会抛出异常的调用，避免空洞的产生
            metadata.lastPosition = nextNodePosition.toInt()
        }

        var position = startPosition

        bufferReader.putByte(position, index.toByte())
        ++position

        if (nextNode != -1) {
            bufferReader.putInt(position, nextNode)
            position += 4
        }

        bufferReader.putByteArray(position, value, start, size)
        return startPosition.toInt()
    }

    private fun reallocate() {
        val headSize = metadata.headLength
        val newSize = min(
            ((if (_bufferSize == 0L) 0x1000L else when(_bufferSize) {
                0x1000 - headSize -> 0x80000L
                0x80000 - headSize -> 0x100000L
                0x100000 - headSize -> 0x200000L
                0x200000 - headSize -> 0x1000000L
                else -> 0x04000000 + _bufferSize
            }) - headSize).toLong(), Int.MAX_VALUE.toLong())

        if (newSize <= _bufferSize) {
            throw Res.MutableHeapByteException_1.getRuntimeException()
        }

        bufferReader = metadata.resize(newSize)
        _bufferSize = bufferReader.capacity

        require(metadata.lastPosition > 0, { "0的位置被null占用" })
        if (_bufferSize < 0x1000) {
            bufferReader.putByte(0, 0x80.toByte())
        }
    }
}
