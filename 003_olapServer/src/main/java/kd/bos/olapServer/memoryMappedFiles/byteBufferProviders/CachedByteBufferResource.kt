/*
 * Wraps one pool item lazily: the first open or mapContentBuffer borrows a ResourceCacheItem from
 * the pool, and later calls reuse it. Releasing the head buffer returns the item and closes the
 * wrapper for good.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

class CachedByteBufferResource(private val _pool: ByteBufferResourcePool): IByteBufferResource {
    private var _source: ResourceCacheItem? = null
    private var _isClosed:Boolean = false
    private fun getSource(headSize :Long): ResourceCacheItem {
        // Any open or map after close fails with IllegalArgumentException.
        require(!_isClosed)
        _source?.let {
            return _source!!
        }
        _source = _pool.getOrCreate(headSize)
        return _source!!
    }
    override fun open( headSize: Long, fileType: String, initAction: ((IByteBuffer) -> Unit), checkAction: ((IByteBuffer) -> Unit) ): IByteBuffer {
        var resItem  = getSource(headSize)
        val buffer = resItem.mapFileHeadBuffer(headSize)
        initAction(buffer)
        return buffer
    }

    override val isReadonly: Boolean
        get() = false

    /**
     * This is 0 before the first borrow and after release.
     */
    override val length: Long
        get() = if (_source != null) _source!!.validFileLength else 0
    override fun mapContentBuffer(position: Long, minSize: Long):IByteBuffer{
        // If this call triggers the borrow, position is passed to the pool as the head size.
        return getSource(position).mapContentBuffer(position, minSize)
    }

    override fun force() {
        _source?.force()
    }

    override fun releaseBuffer(fileHeadBuffer: IByteBuffer?, contentBuffer: IByteBuffer?) {
        contentBuffer?.close()
        // Passing only a content buffer closes it but keeps the pool item borrowed.
        if (fileHeadBuffer != null)
            close()
    }
    private fun close(){
        _source?.let {
            _pool.release(_source!!)
            _source = null
        }
        _isClosed = true
    }
    override fun toString() : String {
        return "CachedByteBufferResource : "+_source
    }
}
