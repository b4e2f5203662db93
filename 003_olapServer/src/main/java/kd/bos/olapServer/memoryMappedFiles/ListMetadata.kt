/*
 * Keeps a list's bookkeeping in a file header as three Int fields placed after the base header
 * fields, read and written in place through fileHeadBuffer. One shared field collection from the
 * companion fixes the offsets for every instance unless another is passed, and subclasses chain
 * more fields through lastField.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * 文件头记录起始位置、有效行数与空行数,
 * 总行数为三者之和
 */
open class ListMetadata(byteResource: IByteBufferResource, private val headItems: ListHeadFieldCollection = ListHeadItems) : AbstractMetadata(byteResource, headItems) {
    constructor(fileName: String, headItems: ListHeadFieldCollection = ListHeadItems, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)
    open class ListHeadFieldCollection(fileType:String = "Example Shrek OLAP List:Sam Sample")
        : AbstractHeadFieldCollection(fileType){
        // Uses super.lastField because the override returns emptyCountField, which is not yet
        // assigned while these initialisers run.
        val startField = super.lastField.add(4)
        val validCountField = startField.add(4)
        val emptyCountField = validCountField.add(4)

        override val lastField: FileHeadField
            get() = emptyCountField
    }
    private companion object {
        val ListHeadItems = ListHeadFieldCollection()
    }

    var start: Int
        get() = fileHeadBuffer.getInt(headItems.startField.offset)
        set (value) = fileHeadBuffer.putInt(headItems.startField.offset, value)
    var validCount: Int
        get() = fileHeadBuffer.getInt(headItems.validCountField.offset)
        set (value) = fileHeadBuffer.putInt(headItems.validCountField.offset, value)
    var emptyCount: Int
        get() = fileHeadBuffer.getInt(headItems.emptyCountField.offset)
        set (value) = fileHeadBuffer.putInt(headItems.emptyCountField.offset, value)
    /**
     * Total rows are the sum of all three, e.g. start 2, validCount 5, emptyCount 3 gives 10.
     */
    val count: Int
        get() = start + validCount + emptyCount
    /**
     * Index of the last valid row: the same numbers give 6; with validCount 0 it is start - 1.
     */
    val last: Int
        get() = start + validCount - 1
}
