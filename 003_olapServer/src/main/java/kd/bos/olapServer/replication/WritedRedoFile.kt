/*
 * Appends redo pages to LSN-named segment files and prunes old segments. Construction first fails
 * if an existing .redo file reaches beyond context.nextWritePage. It then deletes segments that
 * fall keepSegments or more files behind. Each writePage switches to a new file at a file boundary
 * and deletes the one segment that just expired. It then writes the page at the offset derived
 * from its LSN.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.tools.Res

class WritedRedoFile(private val path: String, private val context: LSNContext, private val keepSegments: Int)
    : RedoFile(context.nextWritePage, path,
        arrayOf(java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND)) {

    init {
        checkInitLSN()
        clearPast()
    }

    fun writePage(page: RedoPage): Boolean {
        val dataSize = page.buffer.position()
        page.buffer.flip()

        if (context.nextWritePage == nextFileLsn) {
            switchFile()

            deleteLast()
        }

        // A file shorter than the page's start offset is padded by writing copies of this page
        // until the offset is reached. duplicate leaves page.buffer's position untouched.
        while(fd.size() < LSNUtil.getPageStartPosition(context.nextWritePage)) {
            val tmpBuffer = page.buffer.duplicate()
            fd.write(tmpBuffer, fd.size())
        }

        val writeSize = fd.write(page.buffer, LSNUtil.getPageStartPosition(context.nextWritePage))

        // dataSize is the filled length before flip. A short write throws
        // IllegalArgumentException.
        require(writeSize == dataSize)
        return true
    }

    private fun deleteLast() {
        if (keepSegments <= 0) return // 小于等于0表示保留所有文件
        val deleteFileLsn = LSNUtil.prevFileLSN(context.nextWritePage, keepSegments)
        if (deleteFileLsn == -1L) return
        val deleteFile = Paths.get(path, LSNUtil.getFileName(deleteFileLsn)).toFile()
        if (deleteFile.exists()) {
            deleteFile.delete()
        }
    }

    private fun clearPast() {
        if (keepSegments <= 0) return // 小于等于0表示保留所有文件
        val lastDeleteLsn = LSNUtil.prevFileLSN(context.nextWritePage, keepSegments)
        if (lastDeleteLsn == -1L) return
        // The file being written must never be deleted.
        require(lastDeleteLsn != LSNUtil.fileLSN(context.nextWritePage))
        val lastDeleteFile = LSNUtil.getFileName(lastDeleteLsn)
        val redoFiles = File(path).listFiles()
        if (redoFiles != null)
            for (file in redoFiles) {
                // Names are compared as strings. Any entry in the directory whose name sorts at or
                // below the cutoff name is deleted, not only .redo files.
                if (file.name <= lastDeleteFile) {
                    file.delete()
                }
            }
    }

    fun checkInitLSN() {
        // With no .redo file this name stays, and File.length of a missing file is 0.
        var maxFileName = "00_0000_0000.redo"
        File(path).walk().maxDepth(1).filter { it.isFile }.filter { it.extension == "redo" }.forEach {
            if (it.name > maxFileName) maxFileName = it.name
        }

        val lastFileName = maxFileName.substringBefore('.')
        val lastFileSize = Paths.get(path, maxFileName).toFile().length()
        val lastLSN = LSNUtil.getLsnByFileName(lastFileName, lastFileSize)
        // Data on disk past the context's write point means the context is behind the files, so
        // construction fails.
        if (lastLSN > context.nextWritePage) {
            throw Res.getRuntimeException(Res.WritedRedoFileException_1, lastLSN, context.nextWritePage)
        }
    }
}
