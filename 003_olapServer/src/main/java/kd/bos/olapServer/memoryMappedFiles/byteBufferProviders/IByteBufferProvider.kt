/*
 * Contract for getting named resources and for creating folders, checking names and deleting.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

interface IByteBufferProvider {

    fun getOrCreate(name: String, isReadonly: Boolean): IByteBufferResource
    fun createFolder(relativePath:String)
    fun exist(name:String):Boolean
    fun delete(name:String)
}
