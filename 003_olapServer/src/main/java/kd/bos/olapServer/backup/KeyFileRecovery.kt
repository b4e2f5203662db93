/*
 * Restores one backup entry into a temp file instead of the cube folder. It derives a dimension
 * name and a partition name from the stored relative path; close removes the temp file.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.nio.file.Paths

class KeyFileRecovery(inputStream: DataInputStream, fileVersion: Int):BaseRecovery(inputStream,fileVersion),Closeable{
    private var tempFile:File ?= null

    /**
     * Created lazily on first access with relativePath as prefix, then reused.
     */
    val filePath:File
        get() {
            return this.tempFile?:File.createTempFile(this.relativePath,"").also{
                this.tempFile=it
            }
        }
    fun writeToTemp(decoder: Decoder){
        writeToFile(decoder, filePath)
    }

    val dimensionName:String
        get(){
            // Drops the last five characters, e.g. "City.data" gives "City".
            return relativePath.substring(0,relativePath.length-5)
        }
    override fun close() {
        tempFile?.delete()
    }

    /**
     * 分区名称
     * @return 一般是这种类型 A/B/C.v 返回 A/B
     */
    val partitionName:String
    get(){
        val path = Paths.get(relativePath)
        val parentPath = path.parent
        // Paths may not split on a backslash, e.g. "A\\B.v" on a '/' platform, so that case splits
        // on '\\' and keeps the first part, "A".
        return if(parentPath!=null) {
            parentPath.toString()
        } else{
            if(relativePath.contains(windowFileSplit)){
                relativePath.split(windowFileSplit)[0]
            }
            else{
                ""
            }
        }
    }

    companion object{
        private val windowFileSplit='\\'
    }
}
