/*
 * Shared helpers for backup and recovery: the stream header strings and their fixed length, a
 * count of numbered files on disk, a close-after-use helper for metadata, and the partition key of
 * a workspace.
 */
package kd.bos.olapServer.backup

import java.nio.file.Files
import java.nio.file.Paths

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

object BackupConstant {
    const val backupFileHeader_v1 = "Kingdee Shrek backup v1"
    val backupFileHeader_v2 = "Kingdee Shrek backup v2"
    val backupFileHeader_v3 = "Kingdee Shrek backup v3"
    val backupFileHeader_v4 = "Kingdee Shrek backup v4"
    private const val backupFileHeader = "Kingdee Shrek backup v"

    /**
     * 统计 prefix.extension、prefix1.extension、prefix2.extension… 连续存在的文件个数
     */
    fun getFileCount(path: String, prefix: String, extension: String): Int {
        // Example: with data.idx and data1.idx present but data2.idx absent, the count is 2; a
        // later data3.idx is not counted because counting stops at the first gap.
        var fileCount = 0
        val path1 = Paths.get(path, "$prefix.$extension")
        if (!Files.exists(path1))
            return 0

        ++fileCount
        do {
            val path2 = Paths.get(path, "$prefix$fileCount.$extension")
            if (!Files.exists(path2))
                return fileCount
            ++fileCount
        } while (true)
    }

    /**
     * Each header string is 23 ASCII characters, so this many bytes are read back as the header.
     */
    const val fileHeaderLen = 23

    /**
     * Like the standard use for Closeable, but for possibly-null metadata; if the block threw, any
     * exception from close is swallowed so the original one reaches the caller.
     */
    inline fun <T : AbstractMetadata?, R> T.use(block: (T) -> R): R {
        var exception: Throwable? = null
        try {
            return block(this)
        } catch (e: Throwable) {
            exception = e
            throw e
        } finally {
            if (exception == null) {
                this?.close()
            } else {
                try {
                    this?.close()
                } catch (e: Throwable) {
                }
            }
        }
    }

    /**
     * Non-partitioned workspaces get an empty key.
     */
    fun getPartitionKey(workspace: AbstractCubeWorkspace): String {
        return if (workspace is PartitionCubeWorkspace) {
            workspace.partitionItem.key
        } else {
            ""
        }
    }
}
