/*
 * Reads variable-length records from a heap, where get returns a length or a negative next
 * position.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.ByteArrayOutputStream

interface IImmutableHeapByte {
    operator fun get(position: Int, buffer: ByteArray): Int

    /**
     * Takes the negative result of get while buffer still holds the first 254 bytes, then follows
     * each chained chunk until one returns a positive length.
     */
    fun getMoreBytes(nextPosition: Int, buffer: ByteArray): ByteArray {
        require(nextPosition < 0)
        var len = 254
        var next = -nextPosition
        ByteArrayOutputStream().use { stream ->
            stream.write(buffer, 0, len)
            while (next > 0) {
                len = get(next, buffer)
                if (len < 0) {
                    next = -len
                    len = 254
                } else {
                    next = 0
                }

                stream.write(buffer, 0, len)
            }
            return stream.toByteArray()
        }
    }
}
