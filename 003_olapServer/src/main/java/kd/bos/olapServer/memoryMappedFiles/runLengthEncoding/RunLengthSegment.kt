/*
 * Base for a segment of ints held in an IByteBuffer starting at _offset, read and written through
 * a DynamicIntAdapter that sets the element width. Subclasses fix the byte layout and supply
 * iteration. clone copies the values out, zeroes the short at _offset, then re-adds the values
 * into a new instance at the same offset, so the old object is unusable afterwards.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class RunLengthSegment(
    protected val _buffer: IByteBuffer,
    protected val _offset: Long,
    protected val _currentAdapter: DynamicIntAdapter,
    protected var _count: Int)
    : Iterable<Int> {

    val count: Int
        get() = _count

    val offset: Long
        get() = _offset

    abstract operator fun get(index: Int): Int
    abstract fun add(value: Int): RunLengthSegment
    open fun force() {
    }

    abstract fun getNextSegmentOffset(): Long
    fun clone(newAdapter: DynamicIntAdapter): RunLengthSegment {
        //必须先把this的数据获取，因为后面putShort置0后this就无效了
        val values = IntArray(_count)
        for ((i, value) in this.withIndex()) {
            values[i] = value
        }
        //把长度置0
        _buffer.putShort(_offset, 0)
        var newSegment = createInstance(newAdapter)
        if (_count > 0) {
            for (value in values) {
                // add may return a different segment object, so each result is kept and used for
                // the next add.
                newSegment = newSegment.add(value)
            }
        }
        return newSegment
    }

    protected abstract fun createInstance(newAdapter: DynamicIntAdapter): RunLengthSegment
    abstract fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int = 0)
    override fun iterator(): Iterator<Int> {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
