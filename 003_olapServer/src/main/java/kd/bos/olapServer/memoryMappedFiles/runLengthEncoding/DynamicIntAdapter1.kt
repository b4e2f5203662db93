/*
 * Stores values 0 to 255 in a single byte. Reading masks with 0xFF, so a stored byte 0xC8 comes
 * back as 200 rather than -56.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class DynamicIntAdapter1(start: Int, length: Int) : DynamicIntAdapter(start, length, 1) {
    override fun read(buffer: IByteBuffer, pos: Long): Int {
        return buffer.getByte(pos).toInt() and (0xFF)
    }

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value in 0..255)
        buffer.putByte(pos, value.toByte())
    }
}
