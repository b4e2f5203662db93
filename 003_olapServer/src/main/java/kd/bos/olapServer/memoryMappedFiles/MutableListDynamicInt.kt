/*
 * Keeps a growable list of non-negative ints in a memory-mapped buffer, storing each value in 1,
 * 2, 3 or 4 bytes and widening only for later elements. Widths are tracked as ranges: each new
 * width opens a range at the current count, records that index in the metadata and resets
 * _maxValue to the new width's limit. Earlier elements keep their width, so reads must locate an
 * element through the range that covers its index. add widens if needed, grows the buffer if
 * needed, then writes. force persists the count and flushes the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.tools.Res

open class MutableListDynamicInt : ImmutableListDynamicInt, IMutableListInt, IDataContainer {

    /**
     * The range holding the newest elements. add computes every write position from it.
     */
    private var _lastRange: DynamicSizeRange
    /**
     * Exclusive limit for the current width; add calls resizeBytes for any value at or above it.
     */
    private var _maxValue: Int

    constructor(metadata: DynamicIntMetadata) : super(metadata) {
        if (this._count == 0) {
            // Using -1 means the first add on an empty list always goes through resizeBytes, even
            // for value 0.
            this._maxValue = -1
            this._lastRange = DynamicSizeRange(0, 1, 99, 0)
        } else {
            // A reopened list continues writing in its last range's width, so _maxValue is derived
            // from that width.
            this._lastRange = this.ranges.get(this.ranges.count - 1)
            this._maxValue = when (this._lastRange.elementByteSize) {
                1 -> 0x100
                2 -> 0x10000
                3 -> 0x1000000
                4 -> Integer.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.CommonException_4)
            }
        }
    }

    override fun add(value: Int): Int {
        require(value >= 0)

        // For example, with 1-byte elements and value 300, this widens to 2 bytes before the
        // write.
        if (value >= this._maxValue) {
            this.resizeBytes(value)
        }

        val index = this._count
        val bytes = this._bytes

        val pos = this._lastRange.getElementPosition(index)

        var buffer = this._buffer

        // Reserves room for the widest possible write, so the 4-byte check holds whatever the
        // current width.
        if (pos + 4 > buffer.capacity) {
            this.resize()
            buffer = this._buffer
        }

        // values are stored little-endian
        when (this._lastRange.elementByteSize) {
            1 -> buffer.putByte(pos, value.toByte())
            2 -> buffer.putShort(pos, Bits.reverseBytes(value.toShort()))
            3 -> {
                // For a 3-byte element, value 0x123456 is written in the order 0x56, 0x34, 0x12.
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                buffer.putByteArray(pos,bytes,0,3)
            }
            4 -> {
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                bytes[3] = (value shr 24).toByte()
                buffer.putInt(pos, Integer.reverseBytes(value))
            }
            else -> throw Res.getRuntimeException(Res.CommonException_4)
        }

        // The count is only updated after a successful write, so a thrown width error leaves the
        // list unchanged.
        this._count = index + 1
        return index
    }

    private fun resize() {
        val capacity = this._buffer.capacity
        // Grows the buffer by a fixed 262144 bytes, rounded by getNextCapacity, then remaps it
        // through the metadata.
        var oneSegmentMaxBytes = 262144L
        if (capacity < capacity + oneSegmentMaxBytes) {
            var newSize = RunLengthMutableListInt.getNextCapacity(
                capacity + oneSegmentMaxBytes
            )

            this._buffer = this.metadata.resize(newSize)
        }
    }

    private fun resizeBytes(value: Int) {
        // Chooses the smallest width that holds the value: 300 falls in 0x100 until 0x10000, so 2
        // bytes are used.
        var elementSize = if (value in 0 until 0x100) {
            1
        } else if (value in 0x100 until 0x10000) {
            2
        } else if (value in 0x10000 until 0x1000000) {
            3
        } else if (value in 0x1000000..Integer.MAX_VALUE) {
            4
        } else {
            throw Res.getRuntimeException(Res.CommonException_5, value)
        }
        // The same width needs no new range. This happens when value equals Integer.MAX_VALUE with
        // 4-byte elements.
        if (elementSize == this._lastRange.elementByteSize) {
            return
        }

        // The new range starts at the current count, so every element added from now on uses the
        // wider width.
        ranges.add(this._count, elementSize)
        this._lastRange = ranges.get(ranges.count - 1)

        when (this._lastRange.elementByteSize) {
            1 -> this._maxValue = 0x100
            2 -> {
                this._maxValue = 0x10000
                metadata.twoByteStart = this._count
            }
            3 -> {
                this._maxValue = 0x1000000
                metadata.threeByteStart = this._count
            }
            4 -> {
                this._maxValue = java.lang.Integer.MAX_VALUE
                metadata.fourByteStart = this._count
            }
            else -> {
                throw Res.getRuntimeException(Res.CommonException_4)
            }
        }
    }

    override fun force() {
        // The count is copied into the metadata first so that the flush persists it.
        this.metadata.count = (this._count)
        this.metadata.force()
    }

    override fun close() {
        this.metadata.close()
    }

    override fun clone(): MutableListDynamicInt {
        // Builds a new instance over the same metadata, which re-reads the count and ranges.
        return MutableListDynamicInt(this.metadata)
    }
}
