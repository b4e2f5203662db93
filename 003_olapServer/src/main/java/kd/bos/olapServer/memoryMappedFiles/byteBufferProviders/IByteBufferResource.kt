/*
 * Contract for one backing store: open maps a head buffer, mapContentBuffer maps content regions,
 * releaseBuffer hands buffers back.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

interface IByteBufferResource {
    fun open(headSize:Long,fileType:String,initAction: (IByteBuffer) -> Unit, checkAction: (IByteBuffer) -> Unit):IByteBuffer
    val isReadonly:Boolean
    fun mapContentBuffer(position: Long, minSize: Long):IByteBuffer
    val length:Long
    fun releaseBuffer( fileHeadBuffer: IByteBuffer?, contentBuffer: IByteBuffer?)
    fun force()
}
