/*
 * Gives one flat page index space over the numbered containers of a BigPageListProvider. Each
 * container holds at most 65535 pages. A global index splits into a container number (index /
 * 65535) and a local page (index % 65535). For example, 65540 is local page 5 of container 1.
 * transformRange maps a local range back to a global one.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinMutableVirtualListPage(
    private val provider: BigPageListProvider) : ICloneable<MinMutableVirtualListPage>, IDataContainer  {
    /**
     * Tries existing containers from last to first. If none has a free page, it adds a new
     * container at the next number. If even that fails, it throws.
     */
    public fun allot() : Range {
        val size = provider.containerCount
        for (i in size - 1 downTo 0) {
            val pageRange = provider.getContainer(i).allot()
            if (pageRange != null) return transformRange(i, pageRange)
        }
        provider.getOrAddContainer(size).allot()?.let {
            return transformRange(size, it)
        }
        throw NotSupportedException()
    }
    
    /**
     * First tries to grow the range in place within its container. If that fails, it allots
     * pageCount + addCount pages in another container, or in a new one. The old pages are copied
     * to the start of the new range and then released. The returned global index can differ from
     * the input.
     */
    public fun resize(pageRange : Range, addCount : Int = 1) : Range {
        val size = provider.containerCount
        val listIndex = pageRange.index / containerMaxSize
        val pageIndex = pageRange.index % containerMaxSize
        val pageCount = pageRange.count
        val fromPageRange = Range(pageIndex, pageCount)
        
        provider.getContainer(listIndex).resize(fromPageRange, addCount)?.let {
            return transformRange(listIndex, it)
        }
        
        // The source buffer stays open for the whole search and is closed by use on every return
        // path.
        provider.getContainer(listIndex).getBuffer(fromPageRange).use { fromBuffer ->
            for (i in size - 1 downTo 0) {
                if (i == listIndex) continue
                provider.getContainer(i).allot(pageCount + addCount)?.let { toRange ->
                    provider.getContainer(i).getBuffer(toRange).use { toBuffer ->
                        toBuffer.copy(0, fromBuffer)
                    }
                    provider.getContainer(listIndex).releasePage(fromPageRange)
                    return transformRange(i, toRange)
                }
            }

            val listPages = provider.getOrAddContainer(size)
            val toRange = listPages.allot(pageCount + addCount) ?: throw NotSupportedException()

            listPages.getBuffer(toRange).use { toBuffer ->
                toBuffer.copy(0, fromBuffer)
            }
            provider.getContainer(listIndex).releasePage(fromPageRange)
            return transformRange(size, toRange)
        }
    }
    
    public fun getBuffer(pageRange : Range) : IByteBuffer {
        val listIndex = pageRange.index / containerMaxSize
        val pageIndex = pageRange.index % containerMaxSize
        val pageCount = pageRange.count
        val pageRange = Range(pageIndex, pageCount)
        return provider.getContainer(listIndex).getBuffer(pageRange)
    }
    
    private fun transformRange(listIndex : Int, range : Range) : Range {
        return Range(listIndex * containerMaxSize + range.index, range.count)
    }
    
    /**
     * Reuses this wrapper when the provider clones to itself.
     */
    override public fun clone() : MinMutableVirtualListPage {
        val providerClone = provider.clone()
        return if (provider === providerClone) this else MinMutableVirtualListPage(providerClone)
    }
    
    override public fun close() {
        provider.close()
    }
    
    override public fun force() {
        provider.force()
    }
    
    companion object {
        private const val containerMaxSize = 65535
    }
}
