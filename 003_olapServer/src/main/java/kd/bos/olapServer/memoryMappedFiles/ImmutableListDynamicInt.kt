/*
 * Reads a fixed list of ints stored at variable widths in a mapped file. The elements are grouped
 * by byte width. ranges is built from the header's 2-, 3- and 4-byte start indexes and maps each
 * index to its range, which gives the width and byte position in contentBuffer. get decodes one
 * element little-endian. batchGet does a single bulk copy when start and end share a range, and
 * otherwise falls back to get for each element. Count and ranges are taken once at construction,
 * so later header changes are not seen.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.dataEntities.DynamicSizeRangeCollection
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

open class ImmutableListDynamicInt(protected val metadata: DynamicIntMetadata) : IImmutableListInt, Closeable, ICloneable<ImmutableListDynamicInt> {
    protected var _buffer: IByteBuffer
    override val count: Int get() = _count
    protected val ranges = DynamicSizeRangeCollection()
    /**
     * A snapshot of the header count taken at construction.
     */
    protected var _count: Int = metadata.count
    /**
     * Reused by get3Byte and get4Byte so a read allocates nothing; calls on one instance share it.
     */
    protected val _bytes  = ByteArray(4)
    init {

        // With zero elements ranges stays empty; the require checks in get and batchGet then
        // reject every index before getRange is called.
        if(_count > 0)
            ranges.build(metadata.twoByteStart, metadata.threeByteStart,metadata.fourByteStart)
        _buffer = metadata.contentBuffer
    }

    override fun get(index: Int): Int {
        require (0<=index && index < _count)

        val range = ranges.getRange(index)

        return when (range.elementByteSize) {
            // The mask keeps the byte unsigned, so a stored 200 reads as 200 and not -56.
            1 ->  _buffer.getByte(range.getElementPosition(index)).toInt() and 0xFF
            // The two bytes of the short are swapped, giving ((it and 0xFF) shl 8) or ((it shr 8)
            // and 0xFF), so the first stored byte is the low byte, as in batchGet2Byte. Stored
            // 0x34,0x12 read big-endian as 0x3412 become 0x1234.
            2 -> _buffer.getShort(range.getElementPosition(index)).toInt().let { it and 0xFF shl 8 or (it shr 8 and 0xFF) }
            3 -> get3Byte(range, index)
            4 -> get4Byte(range, index)
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }

    private fun get4Byte(range: DynamicSizeRange, index: Int): Int {
        val bytes = _bytes
        _buffer.getByteArray(range.getElementPosition(index),bytes, 0, range.elementByteSize)
        // The little-endian assembly can give a negative Int when the top stored byte has its high
        // bit set.
        return(bytes[3].toInt() and 0xFF shl 24) or
                (bytes[2].toInt() and 0xFF shl 16) or
                (bytes[1].toInt() and 0xFF shl 8) or
                (bytes[0].toInt() and 0xFF)
    }

    private fun get3Byte(range: DynamicSizeRange, index: Int): Int {
        val bytes  = _bytes

        _buffer.getByteArray(range.getElementPosition(index),bytes, 0, range.elementByteSize)

        // Three bytes cover 0 to 16777215, and the result is never negative.
        return (   bytes[2].toInt() and 0xFF shl 16) or
                (bytes[1].toInt() and 0xFF shl 8) or
                (bytes[0].toInt() and 0xFF)
    }

    /**
     * start and end are both inclusive, and result is filled from its index 0.
     */
    override fun batchGet(start: Int, end: Int, result: IntArray) {
        require (start in 0..end && end < _count)
        val rangeStart = ranges.getRange(start)
        val rangeEnd = ranges.getRange(end)
        // Identity comparison: the same range object means every element between start and end has
        // one width and is contiguous.
        if(rangeStart === rangeEnd ) {
            val position = rangeStart.getElementPosition(start)
            // For start 10 and end 19 this gives 10 elements.
            val size = end-start+1
            when (rangeStart.elementByteSize) {
                1 ->batchGet1Byte(_batchGetCache,position, size, result)
                2 -> batchGet2Byte(_batchGetCache,position, size, result)
                3 -> batchGet3Byte(_batchGetCache,position, size, result)
                4 -> batchGet4Byte(_batchGetCache,position, size, result)
                else -> throw  Res.getRuntimeException(Res.commonException_4)
            }
        }  else {
            batchGetOther(start,end,result)
        }
    }

    /**
     * A reusable scratch array for the bulk copies in the single-range path.
     */
    private val _batchGetCache  = ByteArray(256)

    private fun batchGet1Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray) {
        _buffer.getByteArray(position, bytes, 0, size)
        for (i in 0 until size) {
            result[i] = bytes[i].toInt() and 0xFF
        }
    }

    private fun batchGet2Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray) {
        _buffer.getByteArray(position, bytes, 0, size * 2)
        var byteIndex = 0
        for (i in 0 until size) {
            // For bytes 0x01,0x02 the result is 0x0201 = 513.
            result[i] = bytes[byteIndex + 1].toInt() and 0xFF shl 8 or (bytes[byteIndex].toInt() and 0xFF)
            byteIndex += 2
        }
    }

    private fun batchGet3Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray) {
        _buffer.getByteArray(position, bytes, 0, size * 3)
        var byteIndex = 0
        for (i in 0 until size) {
            result[i] = bytes[byteIndex + 2].toInt() and 0xFF shl 16 or (bytes[byteIndex + 1].toInt() and 0xFF shl 8) or (bytes[byteIndex].toInt() and 0xFF)
            byteIndex += 3
        }
    }

    private fun batchGet4Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray) {
        _buffer.getByteArray(position, bytes, 0, size * 4)
        var byteIndex = 0
        for (i in 0 until size) {
            result[i] = bytes[byteIndex + 3].toInt() and 0xFF shl 24 or (bytes[byteIndex + 2].toInt() and 0xFF shl 16) or (bytes[byteIndex + 1].toInt() and 0xFF shl 8) or (bytes[byteIndex].toInt() and 0xFF)
            byteIndex += 4
        }
    }
    /**
     * Used when the block crosses a width boundary; it looks up the range for each element again.
     */
    private fun batchGetOther(start: Int, end: Int, result: IntArray) {
        var index = 0
        for (i in start..end) {
            result[index++] = get(i)
        }
    }

    /**
     * Clones share this metadata, so closing any one instance closes it for all of them.
     */
    override fun close() {
        metadata.close()
    }

    /**
     * The new instance rereads count and ranges from the same header, so it can see elements added
     * since this one was made.
     */
    override fun clone(): ImmutableListDynamicInt {
        return ImmutableListDynamicInt(metadata)
    }
}
