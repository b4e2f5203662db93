package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

/**
 * 栈基类
 *
 * @param metadata 文件对应数据结构
 */
internal abstract class BaseStack<E>(metadata: StackMetadata) : Iterable<E>, IDataContainer {
    /**
     * Byte offset where the next element will be written. It is stored back into the metadata only
     * by force().
     */
    private var _lastPosition = metadata.lastPosition
    private val metadata = metadata
    private var _buffer = metadata.contentBuffer
    private var _capacity = _buffer.capacity;

    protected val contentBuffer get() = _buffer

    /**
     * 入栈
     *
     * @param value 入栈元素
     * @return 入栈位置
     */
    fun add(value: E): Long {
        val start = _lastPosition
        _lastPosition = addCore(_lastPosition, value);
        return start;
    }

    /**
     * 入栈
     *
     * @param position 入栈位置
     * @param value 入栈元素
     * @return 下一元素位置
     */
    protected abstract fun addCore(position: Long, value: E): Long

    /**
     * 获取数据
     *
     * @param position 数据位置
     * @return 数据
     */
    operator fun get(position: Long): E {
        // Positions are byte offsets as returned by add, not element indexes.
        require(position in 0.._lastPosition)
        return getCore(position).first;
    }

    /**
     * 获取数据
     *
     * @param position 数据位置
     * @return 数据与下一元素位置
     */
    protected abstract fun getCore(position: Long): Pair<E, Long>

    /**
     * 调整容量
     *
     * @param minSize 指定最小值
     */
    fun resize(minSize: Long) {
        if (minSize > _capacity) {
            // Growth example: minSize 500 gives 1024, minSize 2000 gives 34768. Nothing happens
            // while the capacity already covers minSize.
            val newSize = if (minSize < 1024L)
                1024L;
            else
                (minSize + 32768);
            _buffer = metadata.resize(newSize);
            _capacity = _buffer.capacity;
        }
    }

    /**
     * 创建迭代器
     *
     * @return 迭代器
     */
    override fun iterator(): Iterator<E> = IteratorE()

    private inner class IteratorE : Iterator<E> {
        private var _current = 0L;

        /**
         * 检查是否还有值
         *
         * @return 如果还有值，返回<c>true</c>
         */
        override operator fun hasNext() = (_current < _lastPosition)

        /**
         * 返回当前值，同时指向下一元素
         *
         * @return 当前值
         */
        override operator fun next(): E {
            val pair = getCore(_current);
            val result = pair.first;
            val length = pair.second
            _current += length;
            return result
        }
    }

    //region 7-Bit 编解码技术

    /**
     * 写入7-Bit长度
     *
     * @param position 写入位置
     * @param value    长度值
     * @return 新位置
     */
    protected fun write7BitEncodedInt(position: Long, value: Int): Long {
        // Only non-negative values can be written. Any Int then fits in at most 5 bytes.
        require(value >= 0);

        var position = position;
        var v = value
        // Writes 7 bits per byte, low bits first, with the high bit marking that more bytes
        // follow. For example, 300 is written as 0xAC 0x02.
        while (v >= 0x80) {
            _buffer.putByte(position++, (v or 0x80).toByte());
            v = v shr 7;
        }
        _buffer.putByte(position++, v.toByte());
        return position;
    }

    /**
     * 读取7-Bit长度
     *
     * @param position 读取位置
     * @return 长度值与新位置
     */
    protected fun Read7BitEncodedInt(position: Long): Pair<Int, Long> {
        var position = position;
        var count = 0;
        var shift = 0;

        do {
            // Five bytes cover 35 bits, which is enough for any Int. A further continuation bit
            // therefore means the data is corrupt.
            if (shift == 5 * 7)  // check for a corrupted stream.  Read a max of 5 bytes.
            {
                throw Res.getRuntimeException(Res.BaseStackException_1, position);
            }

            val b = _buffer.getByte(position++).toIntNoNegative();
            count = count or ((b and 0x7F) shl shift);
            shift += 7;
        } while ((b and 0x80) != 0);

        return Pair(count, position)
    }

    //endregion

    /**
     * 写入文件，完成所有操作请调用本方法
     */
    override fun force() {
        // The position is stored before flushing, so a reopened file continues after the last
        // element.
        metadata.lastPosition = _lastPosition;
        metadata.force();
    }

    override fun close() {
        metadata.close();
    }
}
