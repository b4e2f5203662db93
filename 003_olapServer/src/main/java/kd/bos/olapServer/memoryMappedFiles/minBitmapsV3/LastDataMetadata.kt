/*
 * Maps the header of a last-data file and exposes a single field, memberCount, stored as a 4-byte
 * Int placed after the base header fields; both constructors share one default field layout held
 * in the companion.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class LastDataMetadata(byteResource: IByteBufferResource, private val headItems: LastDataHeadFieldCollection = LastDataHeadItems) :
    AbstractMetadata(byteResource, headItems) {

    private companion object {
        val LastDataHeadItems = LastDataHeadFieldCollection()
    }

    open class LastDataHeadFieldCollection(fileType: String = "Kingdee Shrek OLAP LastData") :
        AbstractHeadFieldCollection(fileType) {
        /**
         * Appending after super.lastField and overriding lastField lets a subclass add its own
         * fields after this one.
         */
        val _memberCountField = super.lastField.add(4)

        override val lastField: FileHeadField
            get() = _memberCountField
    }

    constructor(
        fileName: String,
        headItems: LastDataHeadFieldCollection = LastDataHeadItems,
        isReadonly: Boolean = false
    )
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    /**
     * 成员数，不能为负数
     */
    var memberCount: Int
        get() = fileHeadBuffer.getInt(headItems._memberCountField.offset)
        set(value) {
            // Negative values are rejected before anything is written, so the header only ever
            // receives counts from 0 up.
            require(value >= 0)
            fileHeadBuffer.putInt(headItems._memberCountField.offset, value)
        }

}
