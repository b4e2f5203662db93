package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File

/**
 * Hands out reusable buffers for temporary data, backed by native memory or, when tempFolder is
 * set, by files in it. A released item is cleared and kept for the next caller that asks for the
 * same head size; items idle longer than resourceTimeout seconds are closed and deleted.
 */
class ByteBufferResourcePool(val tempFolder: String = "") {
    private val _items = ArrayList<ResourceCacheItem>()

    internal fun getOrCreate(headSize: Long): ResourceCacheItem {
        synchronized(_items) {
            val index = _items.indexOfLast { it.headBufferSize == headSize }
            if (index >= 0)
                return _items.removeAt(index)
        }
        return ResourceCacheItem(createMappedResource())
    }

    internal fun release(item: ResourceCacheItem) {
        item.resetBeforeReuse()
        val now = System.nanoTime()
        item.releaseTime = now
        val timeouts: List<ResourceCacheItem>
        synchronized(_items) {
            _items.add(item)
            val min = now - resourceTimeout * 1000000000L
            timeouts = _items.filter { it.releaseTime < min }
            _items.removeAll(timeouts)
        }
        timeouts.forEach { it.closeAndDelete() }
    }

    private fun createMappedResource(): IMappedResource {
        return if (tempFolder.isEmpty()) {
            MappedMemory(false)
        } else {
            File(tempFolder).mkdirs()
            MappedFile(File.createTempFile("pool", ".tmp", File(tempFolder)).path, false)
        }
    }

    companion object {
        /**
         * Seconds a released resource may stay idle before it is closed.
         */
        var resourceTimeout: Long = 60

        /**
         * How many gc passes in a row may be skipped while the pools are busy.
         */
        var maxSkipCount: Int = 10
    }
}
