/*
 * Holds the channel of the current log file and can move it to the next file. The constructor
 * opens the file containing initFileLSN after checking that its directory exists. It also records
 * the LSN of the following file, which switchFile opens and then advances.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.OpenOption
import java.nio.file.Paths
import kd.bos.olapServer.tools.Res

/**
 * 日志文件
 */
abstract class RedoFile(
        private val initFileLSN: Long, private val path: String, private val fileOptions: Array<OpenOption>
)
    :Closeable{

    protected var fd: FileChannel
    protected var nextFileLsn: Long

    init {
        nextFileLsn = LSNUtil.nextFileLSN(initFileLSN)
        val fileLSN = LSNUtil.fileLSN(initFileLSN)
        val filepath = Paths.get(path, LSNUtil.getFileName(fileLSN))
        //检查目录是否存在
        if(!filepath.parent.toFile().exists()){
            throw Res.getRuntimeException(Res.RedoFileException_1, filepath.toString())
        }
        fd = FileChannel.open(filepath, *fileOptions)
    }

    companion object {
        /**
         * 16777216 bytes, which is 2048 pages of 8192 bytes.
         */
        const val fileSize: Int = 16777216
    }

    override fun close() {
        fd.close()
    }

    @Throws(IOException::class)
    fun size(): Long = fd.size()

    protected fun switchFile() {
        fd.close()
        // A next-file LSN of 0 is rejected with an exception.
        if(nextFileLsn == 0L){
            throw Res.getRuntimeException(Res.RedoFileException_2)
        }
        val nextFilepath = Paths.get(path, LSNUtil.getFileName(nextFileLsn))
        fd = FileChannel.open(nextFilepath, *fileOptions)
        nextFileLsn = LSNUtil.nextFileLSN(nextFileLsn)
    }
}
