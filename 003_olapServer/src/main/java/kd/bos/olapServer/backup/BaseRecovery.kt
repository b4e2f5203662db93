/*
 * Base for restoring one file entry from a backup stream. The constructor consumes the entry
 * header: first the content length, then a path length and a UTF-8 relative path. Subclasses then
 * call writeToFile, which LZMA-decodes exactly contentLength bytes from the same stream into a
 * file. All reads share one stream, so nothing may read from it between the header and the
 * content.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer.tools.Res

import kotlin.text.Charsets

abstract class BaseRecovery(protected val inputStream: DataInputStream, fileVersion: Int) {
    protected val contentLength: Long
    protected val pathLength: Int
    protected val relativePath: String

    init {
        contentLength = when (fileVersion) {
            1 -> {
                // Version 1 stores two ints; the first is skipped and the second is the content
                // length.
                inputStream.readInt()
                inputStream.readInt().toLong()

            }
            2, 3, 4 -> {
                inputStream.readLong()
            }
            else -> {
                // Any version other than 1 to 4 fails before anything else is read.
                throw Res.getRuntimeException(Res.CubeRecoveryException_6, fileVersion)
            }
        }
        pathLength = inputStream.readInt()
        if (pathLength < 0)
            throw RuntimeException("$pathLength < 0")
        val pathBytes = readPathBytes(inputStream, pathLength)
        val len = pathBytes.size
        // A shorter result means the stream ended before the declared path length was reached.
        if (len != pathLength)
            throw RuntimeException("$len != $pathLength")
        relativePath = pathBytes.toString(Charsets.UTF_8)
    }

    private fun readPathBytes(input: DataInputStream, length: Int): ByteArray {
        // Reading in chunks of at most 8192 bytes means a large declared length does not allocate
        // its full size up front.
        val chunk = ByteArray(minOf(length, 8192))
        val buffer = ByteArrayOutputStream(chunk.size)
        var remaining = length
        while (remaining > 0) {
            val n = input.read(chunk, 0, minOf(remaining, chunk.size))
            if (n < 0)
                break
            buffer.write(chunk, 0, n)
            remaining -= n
        }
        return buffer.toByteArray()
    }

    protected fun writeToFile(decoder: Decoder, file: File) {
        file.outputStream().buffered().use { output ->
            if (!decoder.Code(inputStream, output, contentLength)) {
                // Code returns false when decoding fails.
                throw RuntimeException(Res.CommonException_1)
            }
            output.flush()
        }
    }
}
