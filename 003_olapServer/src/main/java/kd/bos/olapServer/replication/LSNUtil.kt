/*
 * Splits a 64-bit log sequence number into fields. The low 13 bits are a byte within an 8K page,
 * the low 24 bits are a byte within a 16M file, and the bits above are the file number. The
 * helpers mask or step those fields and map file-start LSNs to and from redo file names.
 */
package kd.bos.olapServer.replication

/**
 * 相关工具:
 * 页尺寸 : 8K
 * 日志文件尺寸 ： 16M
 */
const val LSNPageBits = 13
const val LSNFileBits = 24

const val LSNPageSize = 1 shl LSNPageBits
const val LSNPagePosMask = (1L shl LSNPageBits) - 1

const val LSNFileMask = (1L shl LSNFileBits) - 1
const val LSNFileSize = 1L shl LSNFileBits

// 页在文件内的序号所占的位
const val LSNPageMask = LSNFileMask and LSNPagePosMask.inv()


object LSNUtil {
    fun pageLSN(lsn: Long) = lsn and LSNPagePosMask.inv()
    fun fileLSN(lsn: Long) = lsn and LSNFileMask.inv()
    // Returns -1 when the LSN lies in the very first page, below 8192, since no page precedes it.
    fun prePageLSN(lsn: Long): Long {
        val pageLSN = pageLSN(lsn)
        return if (pageLSN in 0 until LSNPageSize) {
            -1L
        } else {
            pageLSN - LSNPageSize
        }
    }

    fun nextPageLSN(lsn: Long) = pageLSN(lsn) + LSNPageSize
    fun nextFileLSN(lsn: Long) = fileLSN(lsn) + LSNFileSize
    // Gives -1 rather than a negative LSN when stepping back count files would pass zero.
    fun prevFileLSN(lsn: Long, count: Int) =
            if (fileLSN(lsn) >= count * LSNFileSize) {
                fileLSN(lsn) - count * LSNFileSize

            } else {
                -1L
            }

    /**
     * 返回是否为文件的起始位置
     */
    internal fun isFileLSN(lsn: Long) = (lsn and LSNFileMask) == 0L

    /**
     * 返回是否为文件的第一页，即Page为第0页
     */
    fun isFirstPage(lsn: Long) = (lsn and LSNPageMask) == 0L

    /**
     * 获取Page在文件内的起始位置
     */
    fun getPageStartPosition(lsn: Long) = lsn and LSNPageMask

    /**
     * 获取在文件内的偏移位置
     */
    fun getLsnPositionInFile(lsn: Long) = lsn and LSNFileMask

    /**
     * 获取LSN的文件名
     */
    fun getFileName(lsn: Long): String {
        require(isFileLSN(lsn)) { "unexpected lsn: $lsn" }
        // Drops the in-file bits and zero-pads the hex file number to ten digits, inserting '_'
        // before the third and seventh digits. For example, LSN 0x1000000 becomes
        // "00_0000_0001.redo".
        val hexValue = (lsn ushr 24).toULong().toString(16).uppercase()
        val result = StringBuilder()
        var length = -2
        repeat(10 - hexValue.length) {
            if (length % 4 == 0) {
                result.append('_')
            }
            result.append('0')
            ++length
        }
        for (c in hexValue) {
            if (length % 4 == 0) {
                result.append('_')
            }
            result.append(c)
            ++length
        }
        return result.append(".redo").toString()
    }

    fun getLsnByFileName(fileName: String, offset: Long): Long {
        // This is the inverse of getFileName, so the name must contain only hex digits and
        // underscores, without ".redo", or toLong throws.
        return fileName.replace("_", "").toLong(16).shl(LSNFileBits) + offset
    }
}
