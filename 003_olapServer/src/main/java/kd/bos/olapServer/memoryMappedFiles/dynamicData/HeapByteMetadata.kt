/*
 * Lays out and accesses the header of a heap byte file through fileHeadBuffer. After the base
 * fields from AbstractMetadata, it adds one int holding the last position and a table of 256 int
 * free-node slots. For a new file, initFile sets the last position to 1, so content position 0
 * stays unused. A single companion collection describes the layout unless a caller passes its own.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

//文件头
class HeapByteMetadata(byteResource: IByteBufferResource, private val headItems: MeasureValueFileHeadCollection = FileHead)
    : AbstractMetadata(byteResource, headItems) {

    private companion object {
        val FileHead: MeasureValueFileHeadCollection = MeasureValueFileHeadCollection()
    }

    class MeasureValueFileHeadCollection : AbstractHeadFieldCollection("Kingdee OLAP Team:Tan Liu Yao Wu Xu") {
        val _lastPositionField = super.lastField.add(4)// 最后位置
        /**
         * The table holds 256 slots of 4 bytes each, 1024 bytes in all; overriding lastField makes
         * headLength end after this table.
         */
        val _freeNodeField = _lastPositionField.add(256 * 4)// 256个空闲节点位置

        override val lastField: FileHeadField
            get() = _freeNodeField
    }

    var lastPosition: Int
        get() = fileHeadBuffer.getInt(headItems._lastPositionField.offset)
        set(value) = fileHeadBuffer.putInt(headItems._lastPositionField.offset, value)

    /**
     * Slot i lives at the table offset plus i*4, so index 3 reads bytes 12..15 of the table; any
     * index outside 0..255 fails the require.
     */
    fun getHeadFreeNodeByIndex(index: Int): Int {
        require(index in 0..255)
        return fileHeadBuffer.getInt(headItems._freeNodeField.offset + index * 4)
    }

    fun setHeadFreeNodeByIndex(index: Int, value: Int) {
        require(index in 0..255 && value >= 0)
        fileHeadBuffer.putInt(headItems._freeNodeField.offset + index * 4, value)
    }

    val headLength: Long
        get() = headItems.lastField.end

    override fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        (items as MeasureValueFileHeadCollection).apply {
            fileHeadBuffer.putInt(_lastPositionField.offset, 1)// 最后位置
        }
    }

    constructor(fileName: String,
                headItems: MeasureValueFileHeadCollection = FileHead,
                isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)
}
