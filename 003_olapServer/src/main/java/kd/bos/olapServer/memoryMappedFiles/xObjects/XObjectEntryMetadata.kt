/*
 * Reads and writes the extra header fields of an XObject entry file on top of the list file
 * header. These fields are a version stored as two shorts, a free-list head and three running id
 * counters. The nested field collection places them one after another, following the base
 * collection's last field. Each property reads or writes its field at that offset in
 * fileHeadBuffer. When a new file is set up, initFile lets the base class write its header first
 * and then gives three of the new fields their starting values.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

import kd.bos.olapServer.common.Version
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class XObjectEntryMetadata(
    byteBufferResource: IByteBufferResource,
    private val headItems: XObjectEntityHeadFiledCollection = xObjectEntityHeadItems
) :
    ListMetadata(byteBufferResource, headItems) {
    var metadataVersion: Version
        get() {
            // Both halves are read as shorts and passed through toIntNoNegative before the Version
            // is built.
            val majorVersion = fileHeadBuffer.getShort(headItems.majorVersionField.offset)
            val minorVersion = fileHeadBuffer.getShort(headItems.minorVersionField.offset)
            return Version(majorVersion.toIntNoNegative(), minorVersion.toIntNoNegative())
        }
        set(value) {
            val majorVersion = value.majorVersion
            val minorVersion = value.minorVersion
            // Each half must be below 0xFFFE to be stored; toShort keeps only the low 16 bits, so
            // 40000, for example, is written as the short -25536.
            require(majorVersion < 0xFFFE)
            require(minorVersion < 0xFFFE)
            fileHeadBuffer.putShort(headItems.majorVersionField.offset, majorVersion.toShort())
            fileHeadBuffer.putShort(headItems.minorVersionField.offset, minorVersion.toShort())
        }

    var freeListHead: Int
        get() = fileHeadBuffer.getInt(headItems.freeListHeadField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.freeListHeadField.offset, value)
        }

    var lastSpecialId: Int
        get() = fileHeadBuffer.getInt(headItems.lastSpecialIdField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.lastSpecialIdField.offset, value)
        }

    var lastObjectId: Int
        get() = fileHeadBuffer.getInt(headItems.lastObjectIdField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.lastObjectIdField.offset, value)
        }

    var lastCustomFieldId: Int
        get() = fileHeadBuffer.getInt(headItems.lastCustomFieldIdField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.lastCustomFieldIdField.offset, value)
        }

    /**
     * Only the free-list head, last special id and last custom field id get starting values here;
     * the version and lastObjectId are left as the base initialisation leaves them.
     */
    override fun initFile(items: AbstractMetadata.AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        // Smart-casts items so the extra fields can be reached; any other collection type throws
        // ClassCastException here.
        items as XObjectEntityHeadFiledCollection
        fileHeadBuffer.putInt(items.freeListHeadField.offset, -1)
        fileHeadBuffer.putInt(items.lastSpecialIdField.offset, -3)
        fileHeadBuffer.putInt(items.lastCustomFieldIdField.offset, 10001)
    }

    class XObjectEntityHeadFiledCollection(fileType: String = "Kingdee Shrek OLAP XObjectEntry") :
        ListHeadFieldCollection(fileType) {
        val majorVersionField: FileHeadField

        val minorVersionField: FileHeadField

        /**
         * 空闲列表的头
         */
        val freeListHeadField: FileHeadField

        /**
         * 最后一个固定Id
         */
        val lastSpecialIdField: FileHeadField

        /**
         * 最后一个对象id
         */
        val lastObjectIdField: FileHeadField

        /**
         * 最后一个自定义字段id
         */
        val lastCustomFieldIdField: FileHeadField

        /**
         * Reports the custom-field-id field as the end of the header, so code that relies on
         * lastField counts all six added fields.
         */
        override val lastField: FileHeadField
            get() = lastCustomFieldIdField

        init {
            // Each field is chained from the one before it, and the argument matches the width its
            // accessor uses: 2 for the version shorts and 4 for the ints.
            majorVersionField = super.lastField.add(2)
            minorVersionField = majorVersionField.add(2)
            freeListHeadField = minorVersionField.add(4)
            lastSpecialIdField = freeListHeadField.add(4)
            lastObjectIdField = lastSpecialIdField.add(4)
            lastCustomFieldIdField = lastObjectIdField.add(4)
        }
    }

    private companion object {
        /**
         * One shared default layout, used as the constructor's default headItems.
         */
        val xObjectEntityHeadItems = XObjectEntityHeadFiledCollection()
    }
}
