/*
 * Stores strings on a memory-mapped stack as a 7-bit-encoded length followed by the UTF-8 bytes.
 * addCore returns the position just past the write. getCore returns the string and the total bytes
 * it spanned, prefix included.
 */
package kd.bos.olapServer.memoryMappedFiles

internal class StringStack(metadata:StackMetadata) : BaseStack<String>(metadata) {
    override fun addCore(position: Long, value: String): Long {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Adds 5 bytes because a 7-bit-encoded Int needs at most 5 bytes.
        resize(position + bytes.size + 5)
        val curPosition = write7BitEncodedInt(position, bytes.size)
        this.contentBuffer.putByteArray(curPosition, bytes)
        return curPosition + bytes.size
    }

    private var _bytesCache: ByteArray? = null

    override fun getCore(position: Long): Pair<String, Long> {
        val pair: Pair<Int, Long> = this.Read7BitEncodedInt(position)
        val len:Int=pair.first
        val curPosition:Long=pair.second
        val bytesCache:ByteArray?=_bytesCache
        // Cleared while in use so that a reentrant call cannot share the same array.
        _bytesCache=null
        var bytes: ByteArray = if(bytesCache == null || len>bytesCache.size ){ //如果复用的字节缓存不够大，就丢弃
            ByteArray(len)
        }else{
            bytesCache //复用外层缓存
        }
        this.contentBuffer.getByteArray(curPosition, bytes, 0, len)
        val str=String(bytes, 0, len, Charsets.UTF_8)

        // Only arrays under 256 bytes are kept for reuse, so one long string does not keep a large
        // buffer alive.
        if (bytes.size < 0x100){
            this._bytesCache=bytes
        }

        return Pair(str, curPosition - position + len)
    }
}
