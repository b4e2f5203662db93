/*
 * Stores the full four-byte Int through putInt and getInt. Write accepts only nonnegative values,
 * the same rule the narrower adapters keep.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class DynamicIntAdapter4(start: Int, length: Int) : DynamicIntAdapter(start, length, 4) {
    override fun read(buffer: IByteBuffer, pos: Long): Int {
        return buffer.getInt(pos)
    }

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value>= 0)
        buffer.putInt(pos, value)
    }

}
