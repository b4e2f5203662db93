/*
 * Base for fixed-width codecs that keep a nonnegative Int in a buffer at a byte position; the
 * width is passed to DynamicSizeRange along with start and length.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class DynamicIntAdapter(start: Int, length: Int, elementByteSize: Int) : DynamicSizeRange(start, length, elementByteSize, 0){

    abstract fun write(buffer: IByteBuffer, pos: Long, value: Int)

    abstract fun read(buffer: IByteBuffer, pos: Long): Int

}
