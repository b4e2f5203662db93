/*
 * Opens the run-length list's metadata over a byte buffer resource, either by file name (writable
 * unless `isReadonly`) or from a given resource. Unless told otherwise, it uses one shared head
 * field collection.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class RunLengthMetadata : DynamicIntMetadata {

    private companion object {
        /**
         * A single instance shared by every `RunLengthMetadata` built with the default
         * `headItems`.
         */
        val RunLengthHeadItems = RunLengthHeadFieldCollection()
    }

    constructor(fileName: String, isReadonly: Boolean = false ) : this(ByteBufferResource(fileName, isReadonly))

    constructor(byteResource: IByteBufferResource, headItems: RunLengthHeadFieldCollection = RunLengthHeadItems)
        : super(byteResource, headItems)

    open class RunLengthHeadFieldCollection : DynamicIntHeadFieldCollection("Acme Shrek OLAP RunLength:Sam Example")
}
