/*
 * Stores a segment as a flat run of fixed-width values with no header. Element i sits at _offset +
 * i * elementByteSize, so get and add are plain offset arithmetic and add only grows the count in
 * place. batchGet copies a whole range of bytes in one call and then decodes the bytes by width.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

internal class RunLengthSimpleSegment(buffer: IByteBuffer, offset: Long, currentAdapter: DynamicIntAdapter, count: Int) : RunLengthSegment(buffer, offset, currentAdapter, count) {
    private val intBytes: Int = currentAdapter.elementByteSize

    override fun get(index: Int): Int {
        require(0 <= index && _count > index)
        return _currentAdapter.read(_buffer, _offset + index * intBytes)
    }

    override fun add(value: Int): RunLengthSegment {
        _currentAdapter.write(_buffer, _offset + _count * intBytes, value)
        _count++
        return this
    }

    override fun getNextSegmentOffset(): Long {
        // The next segment begins right after the last element: offset 100, count 10 and width 3
        // give 130.
        return _offset + _count * intBytes
    }

    override fun iterator(): Iterator<Int> {
        return ValueIterator()
    }

    override fun createInstance(newAdapter: DynamicIntAdapter): RunLengthSegment {
        return RunLengthSimpleSegment(_buffer, _offset, newAdapter, 0)
    }

    override fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int) {
        // end is inclusive: start 2 and end 5 read 4 elements into result, starting at destPos.
        val elementCount = end - start + 1
        val bytes = ByteArray(elementCount * 4)//实际有可能为1、2、3或4个字节，为了方便处理，都取4个字节
        val position = _offset + start * intBytes
        when(intBytes) {
            1 -> {//buffer只包含1个字节的元素
                _buffer.getByteArray(position, bytes, 0, elementCount)
                for (i in 0 until elementCount) {
                    result[i + destPos] = bytes[i].toInt() and 255
                }
            }
            2 -> {//buffer只包含2个字节的元素
                _buffer.getByteArray(position, bytes, 0, elementCount * 2)
                var byteIndex = 0
                for (i in 0 until elementCount) {
                    // Two-byte values are big-endian: bytes 0x01, 0x02 give 0x0102 before the
                    // short conversion.
                    result[i + destPos] = (bytes[byteIndex].toInt() and 255 shl 8 or (bytes[byteIndex + 1].toInt() and 255)).toShort().toIntNoNegative()
                    byteIndex += 2
                }
            }
            3 -> {//buffer只包含3个字节的元素
                _buffer.getByteArray(position, bytes, 0, elementCount * 3)
                var byteIndex = 0
                for (i in 0 until elementCount) {
                    // Three-byte values are little-endian and unsigned: bytes 0x01, 0x02, 0x03
                    // give 0x030201.
                    result[i + destPos] = (bytes[byteIndex + 2].toInt() and 255 shl 16) or (bytes[byteIndex + 1].toInt() and 255 shl 8) or (bytes[byteIndex].toInt() and 255)
                    byteIndex += 3
                }
            }
            4 -> {//buffer只包含4个字节的元素
                _buffer.getByteArray(position, bytes, 0, elementCount * 4)
                var byteIndex = 0
                for (i in 0 until elementCount) {
                    // Four-byte values are big-endian, so the top bit of the first byte becomes
                    // the sign of the Int.
                    result[i + destPos] = (bytes[byteIndex].toInt() and 255 shl 24) or (bytes[byteIndex + 1].toInt() and 255 shl 16) or (bytes[byteIndex + 2].toInt() and 255 shl 8) or (bytes[byteIndex + 3].toInt() and 255)
                    byteIndex += 4
                }
            }
            else -> {
                // Only widths 1 to 4 are decoded; any other width throws.
                throw Res.getRuntimeException(Res.commonException_4)
            }
        }
    }

    /**
     * Walks the segment by calling get with a rising index, so each step costs one adapter read.
     */
    private inner class ValueIterator : IntIterator() {
        private var _i = 0
        override fun nextInt(): Int {
            return get(_i++)
        }

        override fun hasNext(): Boolean {
            return 0 <= _i && _count > _i
        }
    }
}
