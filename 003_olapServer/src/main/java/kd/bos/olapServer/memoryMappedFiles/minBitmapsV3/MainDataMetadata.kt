/*
 * Keeps the header of a main data file: a 4-byte count placed after the base header fields and
 * read and written in place in the mapped header buffer. MainDataHeadFieldCollection fixes that
 * layout, and one shared default collection serves every instance built without its own.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class MainDataMetadata(byteResource: IByteBufferResource, private val headItems: MainDataHeadFieldCollection = MainDataHeadItems
) : AbstractMetadata(byteResource, headItems) {

    constructor(fileName: String, headItems: MainDataHeadFieldCollection = MainDataHeadItems, isReadonly: Boolean = false
    ) : this(ByteBufferResource(fileName, isReadonly), headItems)

    /**
     * MinBitmapData uses this as the number of bytes already used in the main data area and
     * appends new data at that offset.
     */
    var count: Long
        get() = fileHeadBuffer.getInt(headItems._countField.offset).toLong()
        set(value) {
            // Only 0..Integer.MAX_VALUE fits the 32-bit field; any other value fails require
            // before the header is written.
            require(value >= 0)
            require(value <= Integer.MAX_VALUE)
            fileHeadBuffer.putInt(headItems._countField.offset, value.toInt())
        }

    open class MainDataHeadFieldCollection(fileType: String = "Kingdee Shrek OLAP MainData") : AbstractHeadFieldCollection(fileType) {
        val _countField: FileHeadField
        override val lastField: FileHeadField
            get() = _countField

        init {
            // The count goes 4 bytes after the base collection's last field; lastField returns it,
            // so a further subclass would chain its fields after the count.
            _countField = super.lastField.add(4)
        }
    }

    private companion object {
        val MainDataHeadItems = MainDataHeadFieldCollection()
    }
}
