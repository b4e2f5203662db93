/*
 * Holds bitmap data in two memory-mapped areas: a last-data area with one fixed slot per member,
 * made of two 2048-byte segments, and an append-only main data area whose used length is
 * mainData.count. startCopySegment moves a segment from a member's slot to the end of main data
 * and bumps the version, and clearSegment zeroes a segment. Both areas grow on demand, and the
 * fields take the buffers that resize returns.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinBitmapData(private val mainData: MainDataMetadata, private val lastData: LastDataMetadata) : ICloneable<MinBitmapData> {
    private var _mainDataBuffer: IByteBuffer = mainData.contentBuffer
    private var _lastDataBuffer: IByteBuffer = lastData.contentBuffer
    val mainDataBuffer: IByteBuffer
        get() {
            return _mainDataBuffer
        }

    /**
     * Slots sit back to back, so member 3 spans bytes 12288 to 16384; a shorter buffer first grows
     * to getMinSize(memberId + 1, 4096) slots, then the 4096-byte slice holding both segments is
     * returned.
     */
    fun getLastDataBuffer(memberId: Int): IByteBuffer {
        val pos = memberId * memberSegmentBytes
        val limit = pos + memberSegmentBytes
        if (_lastDataBuffer.capacity < limit) {
            val newSize = lastData.getMinSize(memberId + 1, memberSegmentBytes) * memberSegmentBytes
            _lastDataBuffer = lastData.resize(newSize)
        }
        return _lastDataBuffer.slice(pos, memberSegmentBytes)
    }

    /**
     * count is raised before the copy, which reserves the range; a total above Integer.MAX_VALUE
     * fails in the count setter before anything is copied, and the returned start offset is where
     * the segment now lives.
     */
    fun startCopySegment(memberId: Int, firstSegment: Boolean, byteCount: Long): Long {
        val position = getLastDataSegmentPosition(memberId, firstSegment)
        val mainDataStartPosition = mainData.count
        mainData.count += byteCount
        resize(mainDataStartPosition + byteCount)
        _mainDataBuffer.copy(mainDataStartPosition, _lastDataBuffer, position, byteCount)

        // 当 "两片内容拷贝到主数据区"执行完毕，就增加版本号
        mainData.version = mainData.version + 1
        return mainDataStartPosition
    }

    /**
     * Example: member 2, second segment gives 2 * 4096 + 2048 = 10240.
     */
    private fun getLastDataSegmentPosition(memberId: Int, firstSegment: Boolean): Long {
        return memberId * memberSegmentBytes + if(firstSegment) 0L else segmentBytesCount
    }

    /**
     * This does not grow the last-data buffer, so the segment must already lie inside it, as
     * getLastDataBuffer ensures.
     */
    fun clearSegment(memberId: Int, firstSegment: Boolean) {
        val position = getLastDataSegmentPosition(memberId, firstSegment)
        _lastDataBuffer.putByteArray(position, EmptyData)
    }

    private fun resize(minCapacity: Long) {
        val capacity = _mainDataBuffer.capacity;
        if (capacity < minCapacity) {
            var newSize = getNextCapacity(minCapacity);

            //java 的存储都是按照有符号编码的，无法单个文件超过 2147483647，这里减去 2 兼容 java
            if (newSize >= 2147483646L) {
                newSize = 2147483645L;
                if (newSize < minCapacity)
                    throw NotSupportedException("超过最大的文件大小.");
            }

            _mainDataBuffer = mainData.resize(newSize);
        }
    }

    /**
     * A read-only main area whose buffer already spans contentSize is reused as is; otherwise a
     * new instance maps the current contentBuffer of both areas again.
     */
    override fun clone(): MinBitmapData {
        val thisIsReadonly = mainData.isReadonly;
        if(thisIsReadonly && mainData.contentSize == _mainDataBuffer.capacity)
            return this;

        return MinBitmapData(mainData, lastData);
    }

    fun close() {
        mainData.close();
        lastData.close();
    }

    fun force() {
        mainData.force();
        lastData.force();
    }

    companion object {
        /**
         * A segment holds 256 eight-byte values, which gives the 2048 bytes of segmentBytesCount.
         */
        const val segmentLength = 256;

        const val segmentBytesCount = segmentLength * 8L;
        //两片的长度
        const val memberSegmentBytes = segmentBytesCount * 2;

        const val firstSegmentPosition =  Integer.MAX_VALUE - 1L;
        const val secondSegmentPosition = Integer.MAX_VALUE - 0L;
        /**
         * 2048 zero bytes, written by clearSegment over one segment.
         */
        val EmptyData = ByteArray(segmentBytesCount.toInt());

        private const val halfMB = 512 * 1024L

        /**
         * Growth adds 512K four times, then 2M four times, then 8M four times, reaching 42M, and
         * adds 32M per step after that. Example: minCapacity 3M gives 4M. A minCapacity of 0 or
         * less returns 0.
         */
        fun getNextCapacity(minCapacity: Long): Long{
            var size = halfMB; //从 512K 开始
            val _32M = 32 * 1024 * 1024 //32M

            //每累加4次，步长扩大到原来的4倍；步长达到 32M 后不再扩大
            var newSize = 0L
            var i = 0
            while (newSize < minCapacity) {
                if (i == 4 && size < _32M) { //步长小于 32M 时,每4次,扩大到原来的4倍
                    i = 0
                    size *= 4
                }

                newSize += size
                i++
            }
            return newSize
        }
    }
}
