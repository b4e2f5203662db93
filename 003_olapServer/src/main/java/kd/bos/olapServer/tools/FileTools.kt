/*
 * File-system helpers for creating, deleting, counting and moving files and directories, and for
 * making unique temporary directories. The only shared state is one date formatter, locked because
 * SimpleDateFormat is not thread-safe, plus the object-wide lock on createTempDir.
 */
package kd.bos.olapServer.tools

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

object FileTools {

    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS")

    /**
     * Creates an empty file when isfile is true, otherwise the directory with any missing parents.
     */
    fun createFile(filePath: String, isfile: Boolean): Boolean {
        val f = File(filePath)
        return if (isfile) f.createNewFile() else f.mkdirs()
    }

    fun isExist(filePath: String): Boolean {
        val f = File(filePath)
        return f.exists()
    }

    fun autoMakeDir(path: String) {
        val f = File(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     * 删除指定目录以及其下的内容
     */
    fun deleteDir(dir: File): Boolean {
        // Deletes depth first: every child is attempted even after a failure, but a directory is
        // deleted only when all its contents were, and any failure makes the result false.
        var result = true
        if (dir.isDirectory) {
            val files = dir.list()
            for (i in files.indices) {
                val success = deleteDir(File(dir, files[i]))
                if (!success) {
                    result = false
                }
            }
        }
        if (result) {
            result = dir.delete()
        } else {
            return false
        }

        return result
    }

    internal fun getTempPath(rootPath: String): String {
        val dirName = "##tmp" + synchronized(dateFormat) { dateFormat.format(Date()) }
        val tmpDir = Paths.get(rootPath, dirName)
        var resultTmpDir = tmpDir.toString()
        // 目录已经存在则一直自增计数.
        var i = 0
        // Names are tried as ##tmp plus a timestamp, then with 1, 2 and so on appended; after
        // 10000 clashes a UUID-based path is returned without being created.
        while (!createTempDir(resultTmpDir)) {
            resultTmpDir = Paths.get(rootPath, dirName + ++i).toString()
            if (i >= 10000) {
                return Paths.get(rootPath, "##tmp" + UUID.randomUUID().toString()).toString()
            }
        }

        return resultTmpDir
    }

    @Synchronized
    private fun createTempDir(tmpDir: String): Boolean {
        try {
            val file = File(tmpDir)
            if (!file.exists()) {
                file.mkdir()
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }

    }

    internal fun getContainerCount(path: String, pre: String, suffix: String): Int {
        require(!(pre == "" || suffix == ""))
        var index = 0
        // The first name has a dot before the suffix and later ones an index: with pre data and
        // suffix dat, data.dat, data1.dat and data2.dat present give 3. Counting stops at the
        // first missing name or directory.
        var absolutePath = Paths.get(path, "$pre.$suffix").toFile()
        while (absolutePath.exists()) {
            if (!absolutePath.isFile) {
                break
            }

            index++
            absolutePath = Paths.get(path, "$pre$index." + suffix).toFile()
        }

        return index
    }

    fun writeToFile(contents: String, url: String): Boolean {
        try {
            FileWriter(url).use { writer ->
                writer.write(contents)
                writer.flush()
            }
        } catch (e: IOException) {
            // IO errors are rethrown wrapped, so false is never returned.
            throw Res.getRuntimeException(Res.FileToolsException_1, e.message)
        }

        return true
    }

    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet: Set<String>, isThrowException: Boolean = false) {
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!(targetDir.exists() && !sourceDir.isDirectory))

        if (!targetDir.exists()) {
            targetDir.mkdir()
        }

        // Files whose simple name is in doNotMoveFileSet stay behind at every depth, which also
        // keeps their directories from being deleted; failed renames throw only when
        // isThrowException is set.
        for (file in sourceDir.listFiles() ?: emptyArray()) {
            val targetFile = File(Paths.get(targetDir.absolutePath.toString(), file.name).toString())
            if (file.isFile) {
                if (!doNotMoveFileSet.contains(file.name)) {
                    if (!file.renameTo(targetFile) && isThrowException) {
                        throw Res.getRuntimeException(Res.FileToolsException_2, file.name)
                    }
                }
            } else {
                moveDir(file, targetFile, doNotMoveFileSet, isThrowException)
            }
        }

        if (sourceDir.listFiles()?.isEmpty() == true) {
            //父目录删除失败
            if (!sourceDir.delete()) {
                if (isThrowException) {
                    throw Res.getRuntimeException(Res.FileToolsException_3, sourceDir.name)
                }
            }
        }
    }
}
