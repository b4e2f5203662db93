/*
 * Caches mapped views of one resource: a header buffer mapped at offset 0 and a content buffer
 * mapped at a caller-given position. mapContentBuffer returns a slice of the existing content
 * mapping while it is large enough, and otherwise remaps and closes the old one. _validCapacity
 * counts how many content bytes have been cleared and handed out, so bytes beyond it are zeroed
 * before they are exposed. resetBeforeReuse clears data so the item can be handed out again. force
 * queues flushes through ParallelTaskManager, and closeAndDelete closes both buffers and deletes
 * the resource.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer.common.ParallelTaskManager

internal class ResourceCacheItem(
        private val _mappedFile: IMappedResource) {
    private var _fileLengthCache: Long = -1

    private var _fileHeaderLengthCache: Long = -1
    private var _validCapacity = 0L
    private var fileHeadBuffer: IByteBuffer? = null
    private var contentBuffer: IByteBuffer? = null
    private var lastTranId: Long = 0
    val validFileLength: Long get() = headBufferSize + _validCapacity

    val headBufferSize: Long get() = fileHeadBuffer?.capacity ?: 0
    val contentBufferSize: Long get() = contentBuffer?.capacity ?: 0
    var releaseTime: Long = 0
    fun resetBeforeReuse() {
        fileHeadBuffer?.clearData()
        contentBuffer?.let {
            // Only the part of the first InitMinCapacity bytes that follows the header is cleared:
            // with a 4096-byte header it is min(capacity, 12288), and with a header of 16384 or
            // more nothing is cleared.
            val contentSize = Math.min(it.capacity, Math.max(InitMinCapacity - headBufferSize, 0))
            if (contentSize > 0) {
                it.clearData(0, contentSize)
            }
            _validCapacity = contentSize
        }
    }

    fun mapFileHeadBuffer(size: Long): IByteBuffer {
        val buffer = this.fileHeadBuffer
        return if (buffer != null) {
            require(buffer.capacity == size)
            buffer
        } else {
            createFileHeadBuffer(size)
        }
    }

    private fun createFileHeadBuffer(size: Long): IByteBuffer {
        val buffer = _mappedFile.map(0, size)
        this.fileHeadBuffer = buffer
        this._fileHeaderLengthCache = size
        return buffer
    }

    /**
     * Sizes are measured from file offset 0. A total of 16384 or less becomes 16384; a larger
     * total is rounded up to a multiple of 4096 and capped at defaultMaxValue + headerSize. For
     * example, position 4096 and minSize 20000 give 24096, which rounds to 24576, so the content
     * size is 20480.
     */
    private fun calcAlignmentSize(requiredSize: Long, headerSize: Long, defaultMaxValue: Long = IntMax): Long {
        return if (requiredSize <= InitMinCapacity) {
            //小于16K的空间，按16K分配
            InitMinCapacity
        } else {
            //比较大的容量按4K的对齐的方式进行分配
            Math.min((requiredSize + Alignment_By_4K_Mask) and Alignment_By_4K_Mask_INV, defaultMaxValue + headerSize)
        }
    }

    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        val requiredContentSize = calcAlignmentSize(position + minSize, position) - position
        val curBuffer = this.contentBuffer
        if (curBuffer != null) {
            // Bytes past _validCapacity may hold old data, so they are zeroed up to the new size,
            // but never beyond the cached end of the mapping.
            val needToClean = requiredContentSize > _validCapacity
            if (needToClean) {
                val endPos = Math.min(requiredContentSize, _fileLengthCache - position)
                if (_validCapacity < endPos) {
                    curBuffer.clearData(_validCapacity, endPos - _validCapacity)
                }
            }
            // A mapping that is too small falls through to a remap; _validCapacity then becomes
            // the new size.
            if (curBuffer.capacity >= requiredContentSize) {
                val result = curBuffer.slice(0, requiredContentSize)
                _validCapacity = requiredContentSize
                return result
            }
        }
        return createContentBuffer(position, requiredContentSize)
    }

    private fun createContentBuffer(position: Long, minSize: Long): IByteBuffer {
        val buffer = _mappedFile.map(position, minSize)
        this.contentBuffer?.close()
        this.contentBuffer = buffer
        _validCapacity = minSize
        // The cached file length is what limits the clearing in mapContentBuffer.
        _fileLengthCache = headBufferSize + buffer.capacity

        return buffer.slice(0, minSize)
    }

    fun force() {
        // Each flush is queued behind the previous one through lastTranId.
        lastTranId = ParallelTaskManager.put(lastTranId) {
            fileHeadBuffer?.force()
            contentBuffer?.force()
        }
    }

    fun closeAndDelete() {
        fileHeadBuffer?.close()
        contentBuffer?.close()
        _mappedFile.delete()
    }

    override fun toString()  = "CacheByteBufferResource : $_mappedFile"
    companion object {
        /**
         * 映射区域大小的上限
         */
        const val IntMax = Int.MAX_VALUE.toLong()
        const val InitMinCapacity: Long = 16384L // 必须是2的N次幂
        private const val Alignment_By_4K: Long = 4096L
        const val Alignment_By_4K_Mask: Long = Alignment_By_4K - 1
        const val Alignment_By_4K_Mask_INV = Alignment_By_4K_Mask.inv()
    }
}
