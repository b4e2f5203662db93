/*
 * Stores values up to 16777215 in three bytes, lowest byte first. Both methods share one scratch
 * array per instance, so one instance must not be used from two threads at once.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class DynamicIntAdapter3(start: Int, length: Int) : DynamicIntAdapter(start, length, 3) {

    private val _bytes = ByteArray(3)

    override fun read(buffer: IByteBuffer, pos: Long): Int {
        val bytes = _bytes
        buffer.getByteArray(pos, bytes, 0, 3)
        // Each byte is masked before shifting to stop sign extension: bytes 0x00, 0x00, 0x80 give
        // 0x800000 = 8388608.
        return (((bytes[2].toInt() and (0xFF)) shl 16) or ((bytes[1].toInt() and (0xFF)) shl 8) or (bytes[0].toInt() and (0xFF)))
    }

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value in 0..16777215)
        val bytes = _bytes
        bytes[0] = value.toByte()
        bytes[1] = (value shr 8).toByte()
        bytes[2] = (value shr 16).toByte()
        buffer.putByteArray(pos, bytes, 0, 3)
    }
}
