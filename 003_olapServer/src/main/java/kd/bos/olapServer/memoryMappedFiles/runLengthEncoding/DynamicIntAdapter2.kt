/*
 * Stores values 0 to 65535 in one short. Write narrows the value with toShort, so 40000 is kept in
 * a short's bit pattern, and read converts the short back through toIntNoNegative.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class DynamicIntAdapter2(start: Int, length: Int) : DynamicIntAdapter(start, length, 2) {
    override fun read(buffer: IByteBuffer, pos: Long): Int {
        return buffer.getShort(pos).toIntNoNegative()
    }

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value in 0..65535)
        buffer.putShort(pos, value.toShort())
    }
}
