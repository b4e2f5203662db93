/*
 * Streams redo bytes that the master has already written from segment files to a replica socket,
 * and tracks the next LSN to send. Each transferTo call sends at most up to the end of the current
 * file and advances nextTransferPoint by the bytes sent. It switches files once the send point
 * reaches nextFileLsn. It returns false when nothing new has been written.
 */
package kd.bos.olapServer.replication

import java.nio.channels.SocketChannel

class TransferredRedoFile(fileLSN: Long, path: String, private val masterLSNContext: MasterLSNContext)
    : RedoFile(fileLSN, path, arrayOf(java.nio.file.StandardOpenOption.READ)) {

    internal var nextTransferPoint = fileLSN
        private set

    internal fun transferTo(socket: SocketChannel): Boolean {

        if (masterLSNContext.nextWritePage <= nextTransferPoint) return false

        if (nextTransferPoint == this.nextFileLsn) switchFile()

        val position = LSNUtil.getLsnPositionInFile(nextTransferPoint)
        val lastWritePage = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)

        // If the last written page is in the same file, send up to nextWritePage. Otherwise finish
        // this file to LSNFileSize, and the next call switches files.
        val count = if (LSNUtil.fileLSN(lastWritePage)
                == LSNUtil.fileLSN(nextTransferPoint))
            masterLSNContext.nextWritePage - nextTransferPoint
        else
            LSNFileSize - position
        transferToSafe(position, count, socket)
        nextTransferPoint += count
        return true
    }

    private fun transferToSafe(position: Long, count: Long, target: SocketChannel) {
        var sendByte: Long = 0
        var startPos = position
        // FileChannel.transferTo may move fewer bytes than asked, so this loops until count bytes
        // have gone.
        while (sendByte < count) {
            val oneTimeByte = fd.transferTo(startPos, count - sendByte, target)
            sendByte += oneTimeByte
            startPos += oneTimeByte
        }
    }
}
