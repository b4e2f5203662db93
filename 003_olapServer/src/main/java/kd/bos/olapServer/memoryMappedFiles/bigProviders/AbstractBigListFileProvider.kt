/*
 * Maps container indexes to file paths under a root folder and counts how many consecutive
 * container files exist. The count is cached after the first scan, and clearCache must be called
 * after files are added.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import java.nio.file.Paths

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

/**
 * 大数组的多文件管理
 */
abstract class AbstractBigListFileProvider (
    val bufferProvider: IByteBufferProvider,
    val rootPath: String) {

    /**
     * -1 means the count has not been computed yet.
     */
    private var _containerCount = -1

    abstract val fileName: String

    abstract val fileExt: String

    fun getPath(containerIndex: Int): String {
        return getPath(containerIndex, fileName, fileExt)
    }

    /**
     * Index 0 has no number in its name; for example, with fileName "a" and ext "b", index 0 is
     * "a.b" and index 3 is "a3.b".
     */
    fun getPath(containerIndex: Int, fileName: String, fileExt: String): String {
        if (containerIndex == 0) {
            return Paths.get(rootPath, "$fileName.$fileExt").toString()
        } else {
            return Paths.get(rootPath, "$fileName$containerIndex.$fileExt").toString()
        }
    }

    val containerCount: Int
        get() {
            if (_containerCount < 0) {
                _containerCount = getNextContainerCount(0)
            }
            return _containerCount
        }

    fun clearCache(){
        _containerCount = -1;
    }

    /**
     * Returns the first index from startIndex whose file is missing; lower indexes are not
     * checked, so gaps before startIndex are ignored.
     */
    fun getNextContainerCount(startIndex: Int = 1): Int{
        val max = Int.MAX_VALUE
        for (i in startIndex until max) {
            val path = getPath(i)
            if (!bufferProvider.exist(path)) {
                return i;
            }
        }
        throw RuntimeException()
    }
}
