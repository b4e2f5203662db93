/*
 * Describes the header of a memory-mapped array file by extending the base header layout with one
 * 4-byte length field, and reads and writes the array length directly in the file head buffer.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

internal class ArrayMetadata(byteResource: IByteBufferResource, headItems: ArrayHeadFieldCollection = ArrayHeadItems) : AbstractMetadata(byteResource, headItems) {
    constructor(fileName: String, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly))

    internal open class ArrayHeadFieldCollection : AbstractHeadFieldCollection("Contoso Shrek OLAP Array:Jordan Lee") {
        // The length field is placed right after the base collection's last field and takes 4
        // bytes, enough for one Int.
        val lengthField = super.lastField.add(4)
        // Overriding lastField lets a subclass of this collection add its own fields after the
        // length.
        override val lastField get() = lengthField
    }

    private val headItems = headItems;

    override val fileTypeVersion: Byte get() = 2

    // Array长度
    var length: Int
        get() = fileHeadBuffer.getInt(headItems.lengthField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.lengthField.offset, value)
        }

    private companion object {
        /**
         * Default layout, built once and shared, used when the constructor is not given a field
         * collection.
         */
        val ArrayHeadItems = ArrayHeadFieldCollection()
    }
}
