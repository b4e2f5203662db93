/*
 * Backs up one file into an LZMA-compressed backup stream. init records the source size and, when
 * copying is enabled, snapshots the file into a temp file: at once for metadata, otherwise as a
 * task queued on the shared parallelTasks list. writeManifest then writes the type byte, content
 * length, path byte count and path bytes. writeContent compresses the temp copy if one exists,
 * else the source. init must run before writeManifest, because contentLength stays -1 until then
 * and the require fails; close deletes the temp copy.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Paths
import kd.bos.olapServer.storages.selectors.SelectorContext

open class FileBackup : IBackupItem {
    private val relativePath: String
    private val fileType: BackupFileType
    private val sourcePath: String
    private val copyToTempFolder: Boolean
    private var tmpFile: File? = null
    /**
     * Stays -1 until init measures the source; writeManifest rejects a negative value.
     */
    private var contentLength: Long

    override val fileCount: Int
        get() = 1

    /**
     * Counts bytes of the default-charset encoding, so it matches the bytes writeManifest writes
     * after it; a multi-byte character adds more than one.
     */
    private val pathLength: Int
        get() = relativePath.toByteArray().size

    val tempFilePath: String?
        get() = tmpFile?.absolutePath

    /**
     * The source resolves to rootPath/cubeName/relativePath, e.g. "/data", "sales", "a/b.v" gives
     * "/data/sales/a/b.v"; this form always copies to temp.
     */
    constructor(cubeName: String, rootPath: String,
                relativePath: String, fileType: BackupFileType) {
        sourcePath = Paths.get(rootPath, cubeName, relativePath).toString()
        this.fileType = fileType
        this.relativePath = relativePath
        this.copyToTempFolder = true
        contentLength =-1L
    }

    constructor(sourcePath: String,
                fileType: BackupFileType, relativePath: String, copyToTempFolder: Boolean = true) {
        this.sourcePath = sourcePath
        this.fileType = fileType
        this.relativePath = relativePath
        this.copyToTempFolder = copyToTempFolder
        contentLength =-1L
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and closes both streams even when a write
     * fails.
     */
    private fun directCopy(sourceFile: File, targetFile: File) {
        val fos = FileOutputStream(targetFile)
        val inputStream = FileInputStream(sourceFile)
        try {
            val buffer = ByteArray(4096)
            var size = inputStream.read(buffer)
            while (size >= 0) {
                fos.write(buffer, 0, size)
                size = inputStream.read(buffer)
            }
        } finally {
            inputStream.close()
            fos.close()
        }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val sourceFile = File(sourcePath)
        this.contentLength = sourceFile.length()
        if (copyToTempFolder) {
            // tmpFile is set before any queued copy runs, so writeContent reads the temp file and
            // needs that queued task finished first.
            val tempFile = File.createTempFile("backupFile", ".tmp")
            tmpFile = tempFile
            if(fileType== BackupFileType.MetaData){
                directCopy(sourceFile,tempFile)
            }
            else{
                parallelTasks.add { directCopy(sourceFile, tempFile) }
            }
        }
    }

    override fun writeManifest(stream: DataOutputStream) {
        stream.writeByte(fileType.value)
        require(contentLength >= 0)
        stream.writeLong(contentLength)
        stream.writeInt(pathLength)
        stream.write(relativePath.toByteArray())
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        val filePath = tmpFile ?: File(sourcePath)
        BufferedInputStream(FileInputStream(filePath)).use { inputStream -> encoder.Code(inputStream, stream, -1, -1, null) }
    }

    override fun close() {
        tmpFile?.delete()
    }

    override fun check(context: SelectorContext) {
    }
}
