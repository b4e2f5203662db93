/*
 * Keeps the header of a list of ints stored at different byte widths in a mapped file: an element
 * count and the start index of the 2-, 3- and 4-byte regions. The nested collection chains
 * four-byte fields after the base header fields, so each field's offset is the previous field's
 * end. The properties read and write those offsets in fileHeadBuffer on every access, with no
 * cached copy, so a set lands in the mapped header at once. initFile runs the base initialization
 * and then marks all three start fields with -1.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

open class DynamicIntMetadata(byteResource: IByteBufferResource, private val headItems: DynamicIntHeadFieldCollection = DynamicIntHeadItems) :
    AbstractMetadata(byteResource, headItems) {

    constructor(fileName:String, headItems: DynamicIntHeadFieldCollection = DynamicIntHeadItems,isReadonly: Boolean = false):
            this(ByteBufferResource(fileName, isReadonly),headItems)

    open class DynamicIntHeadFieldCollection(fileType: String = "Kingdee Shrek OLAP DynamicInt List:Alex Doe") : AbstractHeadFieldCollection(fileType) {

        // The count takes the four bytes that follow the base collection's last field.
        val _countField: FileHeadField = super.lastField.add(Int.SIZE_BYTES)

        //此处提前确定需要的字段，包括每个长度类型的起始位置。
        //起始位置可以用于快速计算
        val _twoByteStartField: FileHeadField = _countField.add(Int.SIZE_BYTES)

        val _threeByteStartField: FileHeadField = _twoByteStartField.add(Int.SIZE_BYTES)

        val _fourByteStartField: FileHeadField = _threeByteStartField.add(Int.SIZE_BYTES)


        // Overriding lastField lets any subclass chain its own fields after _fourByteStartField
        // and not over it.
        override val lastField: FileHeadField get() = _fourByteStartField
    }

    /**
     * Base initialization runs first; the three start fields are written afterwards, so they end
     * as -1 whatever the base wrote.
     */
    override fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        //初始化每个动态长度类型的初始值
        val items = items as DynamicIntHeadFieldCollection
        fileHeadBuffer.putInt(items._twoByteStartField.offset,-1)
        fileHeadBuffer.putInt(items._threeByteStartField.offset,-1)
        fileHeadBuffer.putInt(items._fourByteStartField.offset,-1)
    }

    /**
     * Reads and writes go straight to the header; nothing is cached here.
     */
    var count: Int
        get() {
            return fileHeadBuffer.getInt(headItems._countField.offset)
        }
        set(value) {
            fileHeadBuffer.putInt(headItems._countField.offset, value)
        }

    var twoByteStart: Int
        get() {
            return fileHeadBuffer.getInt(headItems._twoByteStartField.offset)
        }
        set(value) {
            fileHeadBuffer.putInt(headItems._twoByteStartField.offset, value)
        }

    var threeByteStart: Int
        get() {
            return fileHeadBuffer.getInt(headItems._threeByteStartField.offset)
        }
        set(value) {
            fileHeadBuffer.putInt(headItems._threeByteStartField.offset, value)
        }
    var fourByteStart: Int
        get() {
            return fileHeadBuffer.getInt(headItems._fourByteStartField.offset)
        }
        set(value) {
            fileHeadBuffer.putInt(headItems._fourByteStartField.offset, value)
        }



    private companion object {

        /**
         * These offsets are vals computed once, so every instance that takes this default shares
         * one layout.
         */
        val DynamicIntHeadItems: DynamicIntHeadFieldCollection = DynamicIntHeadFieldCollection()



    }
}
