package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * Subclasses chain their fields after lastValueField through the lastField override.
 */
open class ListBooleanMetadata(byteResource: IByteBufferResource, private val headItems: ListBooleanHeadFieldCollection = ListBooleanHeadItems) : ListMetadata(byteResource, headItems) {
    constructor(fileName: String, headItems: ListBooleanHeadFieldCollection = ListBooleanHeadItems, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    /*
    在列表文件头之后追加剩余计数与最后一个值的字段
     */
    open class ListBooleanHeadFieldCollection(fileType:String = "Example Shrek OLAP List<Boolean>:Sam Sample")
        : ListHeadFieldCollection(fileType){
        // Calls super.lastField because the override would return lastValueField, which is
        // still null during this initialisation. Each width matches its accessor: 4 for the Int, 8
        // for the Long.
        val remCountField = super.lastField.add(4)
        val lastValueField = remCountField.add(8)

        override val lastField: FileHeadField
            get() = lastValueField
    }
    private companion object {
        val ListBooleanHeadItems = ListBooleanHeadFieldCollection()
    }
    var remCount: Int
        get() = fileHeadBuffer.getInt(headItems.remCountField.offset)
        set (value) = fileHeadBuffer.putInt(headItems.remCountField.offset, value)
    var lastValue: Long
        get() = fileHeadBuffer.getLong(headItems.lastValueField.offset)
        set (value) = fileHeadBuffer.putLong(headItems.lastValueField.offset, value)
}
