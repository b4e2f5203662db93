/*
 * Splits one growable buffer into 32 KiB pages and hands out runs of consecutive pages as Ranges,
 * with the metadata recording the page count and which pages are free. allot reuses a free run
 * when the metadata finds one, and otherwise appends pages at the end, growing the buffer in
 * coarse steps. resize lengthens a run in place when it can and otherwise moves the run to a new
 * place. getBuffer gives a byte view of a run, and releasePage only marks its pages free again.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableListPage(private val metadata: ListPageMetadata) : ICloneable<MutableListPage>, IDataContainer
{
    companion object {
        private const val PageByteSize = 0x8000L   // 32k
        private const val KB_256 = 0x40000L        // 256k
        private const val MB_1 = 0x100000L         // 1m
        private const val MB_4 = 0x400000L         // 4m
        private const val MB_16 = 0x1000000L       // 16m
    }

    private var _buffer = metadata.contentBuffer
    // A value of -1 means the capacity has not been read yet. It is refreshed whenever
    // resizeCapacity swaps the buffer.
    private var _capacity = -1L

    private val capacity: Long
    get() {
        if(_capacity < 0) {
            _capacity = _buffer.capacity
        }
        return _capacity
    }

    /*
     获得一个可用的空间(如果需要, 扩容), 并返回
     大小为1page的空间.
     */
    fun allot() = allot(1)

    /*
    可以指定需要的空间的大小
     */
    fun allot(count: Int) : Range? {
        // Runs are limited to 1..65535 pages.
        if(count < 1 || count > 0xFFFF)   {
            throw IllegalArgumentException("allot($count)")
        }

        // A negative result means no free run of this length exists, so the pages are added at the
        // end instead.
        val newPageIndex = metadata.tryGetContinuousFreePage(count)
        if (newPageIndex >= 0){
            metadata.setUsingPage(newPageIndex, count)
            return Range(newPageIndex, count)
        }
        return addPage(count)
    }

    // Tries three ways in turn: append when the run reaches the last page, claim the free pages
    // right after it, or copy it to a newly allotted run. Example: range (3,2) with metadata.count
    // 5 and addCount 1 appends page 5 and returns (3,3). Callers must keep the returned range,
    // because its index can change.
    fun resize(pageRange: Range, addCount: Int = 1) : Range? {
        val currentPageCount = pageRange.count
        val newPageCount = currentPageCount + addCount
        val reUsingPageIndex = pageRange.index + currentPageCount
        if (reUsingPageIndex >= metadata.count && addPage(addCount) != null) {
            return Range(pageRange.index, newPageCount)
        }
        if (metadata.isFreePage(reUsingPageIndex, addCount))
        {
            metadata.setUsingPage(reUsingPageIndex, addCount)
            return Range(pageRange.index, newPageCount)
        }
        val newPageRange = allot(newPageCount)
        if(newPageRange != null){
            require(newPageRange.count >= newPageCount)

            // The old pages are marked free only after their bytes have been copied.
            copyPage(pageRange, newPageRange.index)
            metadata.setFreePage(pageRange.index, currentPageCount)

            return newPageRange
        }
        return null
    }

    /*
    当前空间不足, 进行扩容操作.
    如果扩容失败, 返回null.
    如果扩容成功, 返回新空间部分的索引位置.
     */
    private fun addPage(count: Int) : Range? {
        if(count < 1 || count > 0x10000)   {
            throw IllegalArgumentException("addPage($count)}")
        }

        // New pages always start at the current page count.
        val newPageIndex = metadata.count
        val pageRange = Range(newPageIndex, count)

        val newPageCount = metadata.count + count
        // Example: 10 pages plus 2 need 12 * 32768 = 393216 bytes.
        val minSize = newPageCount * PageByteSize
        if (minSize > capacity) {
            // The method returns null before anything changes, so metadata.count stays as it was.
            if (minSize > Int.MAX_VALUE)
                return null

            resizeCapacity(minSize)
        }

        // The page count is raised only after the buffer is large enough.
        metadata.count = newPageCount
        return pageRange
    }

    private fun copyPage(pageRange: Range, targetPageIndex: Int)
    {
        val sourcePageIndex = pageRange.index
        val sourcePageCount = pageRange.count
        val count = metadata.count

        if((targetPageIndex + sourcePageCount) < 1 || count < (targetPageIndex + sourcePageCount))   {
            throw IllegalArgumentException("copyPage($pageRange, $targetPageIndex)")
        }

        val pos = targetPageIndex * PageByteSize
        val byteCount = sourcePageCount * PageByteSize
        _buffer.copy(pos, _buffer, sourcePageIndex * PageByteSize, byteCount)
    }

    private fun resizeCapacity(minSize: Long) {
        var newBytesSize = capacity
        if (newBytesSize < minSize) {
            // Example: 393216 bytes rounds up to 1 MiB, and 20 MiB becomes (1 + 1) * 16 = 32 MiB.
            newBytesSize = when {
                minSize < KB_256 -> KB_256
                minSize < MB_1 -> MB_1
                minSize < MB_4 -> MB_4
                minSize < MB_16 -> MB_16
                else -> (minSize / MB_16 + 1) * MB_16
            }

            // The cap still covers minSize, because addPage refuses sizes above Int.MAX_VALUE.
            _buffer = metadata.resize(if (newBytesSize > Int.MAX_VALUE) Int.MAX_VALUE.toLong() else newBytesSize)
            _capacity = _buffer.capacity
        }
    }

    fun getBuffer(pageRange: Range) : IByteBuffer {
        val pageIndex = pageRange.index
        val pageCount = pageRange.count
        val count = metadata.count
        // The run must end inside the pages counted so far.
        require(pageIndex + pageCount in 1..count)

        val pos = pageIndex * PageByteSize
        val byteCount = pageCount * PageByteSize
        return _buffer.slice(pos, byteCount)
    }

    // Pages are only marked free, and the page count and buffer are not reduced.
    fun releasePage(pageRange: Range) {
        val pageIndex = pageRange.index
        val pageCount = pageRange.count
        metadata.setFreePage(pageIndex, pageCount)
    }

    override fun clone(): MutableListPage {
        // When capacity equals contentSize the same object is returned. Otherwise a new instance
        // is built from the same metadata and reads its current content buffer.
        return if (capacity == metadata.contentSize) this else MutableListPage(metadata)
    }

    override fun close() = metadata.close()

    override fun force() = metadata.force()
}
