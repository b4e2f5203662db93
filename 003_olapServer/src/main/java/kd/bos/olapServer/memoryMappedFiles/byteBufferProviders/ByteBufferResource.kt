package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.io.RandomAccessFile

/**
 * A file mapped through one MappedFile. The writable and the read-only resource of a file share
 * its FileInfo, so both see the same initialisation and length.
 */
class ByteBufferResource(private val fileInfo: FileInfo, override val isReadonly: Boolean) : IByteBufferResource {
    constructor(fileName: String, isReadonly: Boolean) : this(FileInfo(File(fileName)), isReadonly)

    private val _mappedFile = MappedFile(fileInfo.file.path, isReadonly)

    fun exists(): Boolean = fileInfo.exists()

    /**
     * A new writable file gets its header from initAction, once per FileInfo; every header is
     * then checked by checkAction.
     */
    override fun open(headSize: Long, fileType: String, initAction: (IByteBuffer) -> Unit, checkAction: (IByteBuffer) -> Unit): IByteBuffer {
        val buffer = _mappedFile.map(0, headSize)
        try {
            if (!isReadonly) {
                fileInfo.clearLengthCache()
                fileInfo.init(initAction, buffer)
            }
            checkAction(buffer)
        } catch (e: Throwable) {
            buffer.close()
            throw e
        }
        return buffer
    }

    override fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        val buffer = _mappedFile.map(position, minSize)
        // A writable map can grow the file.
        if (!isReadonly)
            fileInfo.clearLengthCache()
        return buffer
    }

    override val length: Long
        get() = fileInfo.length

    override fun releaseBuffer(fileHeadBuffer: IByteBuffer?, contentBuffer: IByteBuffer?) {
        contentBuffer?.close()
        fileHeadBuffer?.close()
    }

    override fun force() {
        if (!isReadonly && fileInfo.exists())
            RandomAccessFile(fileInfo.file, "rw").use { it.channel.force(false) }
    }

    override fun toString(): String {
        return "${fileInfo.file} (${if (isReadonly) "readonly" else "writable"})"
    }
}
