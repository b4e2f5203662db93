/*
 * Base for metadata files backed by a byte buffer resource. A fixed header holds a file type
 * string, a file type version byte and a long version counter, and a separately mapped content
 * area follows it. The constructor opens the resource with the header size and passes initFile and
 * checkFile as header callbacks. Content is mapped lazily through contentBuffer or resize, and the
 * old mapping is released when a larger one replaces it. close releases both buffers, after which
 * any header access throws ClosedFileSystemException.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import java.nio.file.ClosedFileSystemException

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.tools.Res

abstract class AbstractMetadata : Closeable {

    private val _headItems: AbstractHeadFieldCollection
    private val _byteResource: IByteBufferResource

    private var _headBuffer: IByteBuffer?
    private var _contentBuffer: IByteBuffer? = null
    private var lastTranId: Long = 0

    constructor(fileName: String, headItems: AbstractHeadFieldCollection, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly), headItems)

    constructor(byteResource: IByteBufferResource, headItems: AbstractHeadFieldCollection) {
        this._headItems = headItems
        this._byteResource = byteResource
        // Header size is the end of the last header field, so a subclass that overrides lastField
        // enlarges the header and moves fileDataPosition.
        val headSize = headItems.lastField.end
        _headBuffer = _byteResource.open(headSize,
                headItems.fileType,
                { fileHeadBuffer -> initFile(_headItems, fileHeadBuffer) },
                { fileHeadBuffer -> checkFile(_headItems, fileHeadBuffer) })
    }

    open class AbstractHeadFieldCollection(val fileType: String) {
        /**
         * Each char of the type name takes two bytes; checkFile and initFile step the index by 2
         * for each char.
         */
        val fileTypeField = FileHeadField(0, 2 * fileType.count(), null)
        val fileTypeVersionField = fileTypeField.add(1)
        val versionField = fileTypeVersionField.add(8)

        open val lastField: FileHeadField
            get() = versionField
    }

    protected open fun checkFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        var index = items.fileTypeField.offset
        for (c in fileType) {
            if (fileHeadBuffer.getChar(index) != c)
                throw Res.getRuntimeException(Res.abstractMetadataException_1, fileType)
            index += 2
        }
        index = items.fileTypeVersionField.offset
        val fv = fileHeadBuffer.getByte(index)
        // A file with a matching type but a different version byte is rejected, not converted.
        if (fv != fileTypeVersion)
            throw Res.getRuntimeException(Res.abstractMetadataException_2, fv, fileTypeVersion)
    }

    protected open fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        var index = items.fileTypeField.offset
        for (c in fileType) {
            fileHeadBuffer.putChar(index, c)
            index += 2
        }
        index = items.fileTypeVersionField.offset
        fileHeadBuffer.putByte(index, fileTypeVersion)

        index = items.versionField.offset
        fileHeadBuffer.putLong(index, 0)
    }

    /**
     * 是否只读模式
     */
    val isReadonly: Boolean
        get() = _byteResource.isReadonly

    /**
     * 文件类型
     */
    val fileType: String
        get() = _headItems.fileType

    /**
     * 文件类型版本
     */
    open val fileTypeVersion: Byte
        get() = 1


    var version: Long
        get() = fileHeadBuffer.getLong(_headItems.versionField.offset)
        set(value) {
            fileHeadBuffer.putLong(_headItems.versionField.offset, value)
        }


    val contentSize: Long
        get() = if (_byteResource.length == 0L) 0 else _byteResource.length - fileDataPosition

    protected open val fileDataPosition: Long
        get() = _headItems.lastField.end

    protected val fileHeadBuffer: IByteBuffer
        get() = _headBuffer ?: throw ClosedFileSystemException()

    private fun mapContentBuffer(minSize: Long): IByteBuffer {
        val oldBuffer = _contentBuffer
        if (oldBuffer != null) {
            // An existing mapping that is already large enough is reused, so repeated
            // contentBuffer reads do not remap.
            if (oldBuffer.capacity >= minSize)
                return oldBuffer
        }
        val position = fileDataPosition
        val newBuffer = _byteResource.mapContentBuffer(position, minSize)
        // The old mapping is released only after the new one has been obtained.
        if (oldBuffer != null)
            _byteResource.releaseBuffer(null, oldBuffer)
        _contentBuffer = newBuffer
        return newBuffer
    }

    val contentBuffer: IByteBuffer
        get() = mapContentBuffer(contentSize)

    fun resize(minSize: Int): IByteBuffer = resize(minSize.toLong())
    fun resize(minSize: Long): IByteBuffer {
        return mapContentBuffer(minSize)
    }

    fun getMinSize(rowCount: Int, entryBytes: Long): Int {
        if (rowCount < 0) throw Res.getIndexOutOfBoundsException(Res.abstractMetadataException_3, rowCount)
        require(entryBytes > 0)
        val startPos = fileDataPosition
        // rowCount is widened to Long here, so the product cannot overflow Int.
        var minByteSize = rowCount * entryBytes
        minByteSize += startPos
        // grow in fixed steps up to 4 MB, then double up to 64 MB, then add 64 MB at a time
        minByteSize = when {
            minByteSize < 4096 -> 4096L
            minByteSize < 128 * 1024 -> 128 * 1024L
            minByteSize < 1024 * 1024 -> 1024 * 1024L
            minByteSize < 4 * 1024 * 1024 -> 4 * 1024 * 1024L
            minByteSize < 64 * 1024 * 1024 -> Bits.roundTo4096(minByteSize * 2)
            else -> Bits.roundTo4096(minByteSize + 64 * 1024 * 1024)
        }

        // Example: 1000 rows of 16 bytes with a header ending at 18 give 16018 bytes. That rounds
        // up to 128 KB, so (131072 - 18) / 16 = 8190 rows are returned.
        val newRowCount = (minByteSize - startPos) / entryBytes
        return if (newRowCount > Int.MAX_VALUE)
            Int.MAX_VALUE
        else
            newRowCount.toInt()
    }

    /**
     * The base implementation only rejects read-only resources and writes nothing itself.
     */
    open fun force() {
        if (_byteResource.isReadonly)
            throw NotSupportedException()
    }

    override fun close() {
        _byteResource.releaseBuffer(_headBuffer, _contentBuffer)
        _headBuffer = null
        _contentBuffer = null
    }

    override fun toString(): String {
        return "$javaClass : $_byteResource"
    }

    companion object {
        fun getCapacityFromByteBuffer(bufferCapacity: Long, entryBytes: Long): Int {
            val newCapacity = bufferCapacity / entryBytes
            // Entry counts at or above Int.MAX_VALUE are clamped so they fit an Int index.
            return if (newCapacity >= Int.MAX_VALUE)
                Int.MAX_VALUE
            else
                newCapacity.toInt()
        }
    }
}
