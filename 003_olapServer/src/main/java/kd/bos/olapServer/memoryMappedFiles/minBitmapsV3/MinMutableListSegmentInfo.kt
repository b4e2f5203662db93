/*
 * Keeps one member's growable list of 8-byte entries in pages taken from
 * MinMutableVirtualListPage, and records where the list lives in memberIndexes. The record is a
 * Range packed into a long: the first page index and the entry count. The constructor reads that
 * record to map the current pages. add writes the entry first, then stores the updated Range back
 * into memberIndexes. Each page holds PageSegmentSize entries; get, getSegmentIndex and
 * getPosition read fixed offsets within an entry.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo

internal open class MinMutableListSegmentInfo(
    private val memberId: Int,
    private val memberIndexes: IMutableArrayLong,
    private val pages: MinMutableVirtualListPage) : IMutableListSegmentInfo, IDataContainer, ICloneable<MinMutableListSegmentInfo> {
    /**
     * Null while the member has no entries; every reader then throws IndexOutOfBoundsException.
     */
    private var _buffer : IByteBuffer?
    private var _segmentCount : Int = 0
    private var _pageIndex : Int = 0
    
    init {
        // The id must lie in [0, 268435456); it is used directly as a slot in memberIndexes.
        require(0 <= memberId && memberId < 268435456)
        _buffer = tryGetBuffer()
    }
    
    private fun tryGetBuffer() : IByteBuffer? {
        val info = tryGetPageInfo()
        _segmentCount = info.count
        _pageIndex = info.index
        return if (_segmentCount == 0) null else pages.getBuffer(pageInfo2PageRange(info))
    }
    
    /**
     * An id beyond memberIndexes' length has no record yet, so the list is treated as empty.
     */
    private fun tryGetPageInfo() : Range {
        return if (memberId >= memberIndexes.length) Range.Empty
            else Range.parseFromInt64(memberIndexes.get(memberId))
    }
    
    /**
     * Turns an entry count into the number of pages that hold it by rounding up. For example, 4096
     * entries need 1 page and 4097 need 2.
     */
    private fun pageInfo2PageRange(pageInfo : Range) : Range {
        val segmentCount = pageInfo.count
        val pageCount = if (segmentCount.equals(0)) 0 else (segmentCount - 1) / PageSegmentSize + 1
        return Range(pageInfo.index, pageCount)
    }
    
    override public fun set(index: Int, value: Long) {
        _buffer?.let {
            if (index >= count) throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
            it.putLong(index * LongByte, value)
            return
        } ?: throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
    }
    
    /**
     * Appends an entry and returns its index. Once the count reaches 268431360, add always throws.
     */
    override public fun add(value: Long): Int {
        // 表示构造出的位图太大了。
        if (_segmentCount < 268431360) {
        } else {
            throw IllegalArgumentException("add($value), segmentCount = $_segmentCount")
        }
        var buffer = _buffer
        if (buffer == null) {
            buffer = initMember()
        } else if (_segmentCount % PageSegmentSize == 0) {
            buffer = resizePage()
        }
        
        buffer.putLong(_segmentCount * LongByte, value)
        _segmentCount++
        memberIndexes.set(memberId, Range(_pageIndex, _segmentCount).toInt64())
        return _segmentCount - 1
    }
    
    private fun resizePage() : IByteBuffer {
        // resize may move the pages to another place. The new buffer is taken before the old one
        // is closed, and _pageIndex is updated.
        val pageRange = pages.resize(pageInfo2PageRange(Range(_pageIndex, _segmentCount)))
        val buffer = pages.getBuffer(pageRange)
        _buffer?.close()
        _buffer = buffer
        _pageIndex = pageRange.index
        return buffer
    }
    
    private fun initMember() : IByteBuffer {
        val pageRange = pages.allot()
        val buffer = pages.getBuffer(pageRange)
        _buffer = buffer
        _pageIndex = pageRange.index
        // memberIndexes is grown so that the later set for memberId in add is in range.
        if (memberId >= memberIndexes.length) {
            memberIndexes.resize(memberId+1)
        }
        return buffer
    }
    
    override public fun get(index: Int): Long {
        _buffer?.let {
            if (index >= count) throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
            return it.getLong(index * LongByte)
        } ?: throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
    }
    
    override public fun getSegmentIndex(index: Int): Int {
        _buffer?.let {
            if (index >= count) throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
            // Reads the short at the start of the entry at index*8 as the segment index.
            return it.getShort((index shl 3).toLong()).toIntNoNegative()
        } ?: throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
    }
    
    override public fun getPosition(index: Int): Int {
        _buffer?.let {
            if (index >= count) throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
            // Reads the int at byte 2 of the entry and applies setFalse(31) to it.
            return it.getInt((index shl 3) + 2L).setFalse(31)
        } ?: throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
    }
    
    override public val count: Int get() {
        return _segmentCount
    }
    
    override public fun force() {
        (memberIndexes as? IDataContainer)?.force()
        pages.force()
    }
    
    /**
     * If the stored record still needs the same pages this object has mapped, only the count is
     * refreshed and this object is reused. Otherwise the buffer is closed and a new object is
     * built over clones of memberIndexes and the pages. Its constructor then re-reads the record.
     */
    override public fun clone(): MinMutableListSegmentInfo {
        _buffer?.let {
            val newInfo = tryGetPageInfo()
            val newPageRange = pageInfo2PageRange(newInfo)
            val currentPageRange = pageInfo2PageRange(Range(_pageIndex, _segmentCount))
            if (newPageRange == currentPageRange) {
                _segmentCount = newInfo.count
                return this
            }
        }
        
        _buffer?.close()
        
        val newMemberIndexes = (memberIndexes as? ICloneable<*>)?.let {
            (it.clone() as? IMutableArrayLong) ?: throw NotSupportedException("$memberIndexes clone() not override.")
        } ?: throw NotSupportedException("$memberIndexes not support ICloneable.")
        
        val newPages = pages.clone()
        return MinMutableListSegmentInfo(memberId, newMemberIndexes, newPages)
    }
    
    override public fun close() {
        _buffer?.close()
        (memberIndexes as? Closeable)?.close()
        pages.close()
    }
    
    companion object {
        private const val PageSegmentSize = 4096
        private const val LongByte = 8L
    }
}
