/*
 * Contract for a value that writes itself with a type flag and a size hint.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.OutputStream

interface IBoxedOutputStream {
    val dataTypeFlag: Short
    val minCapacity: Int

    fun write(stream: OutputStream)
}
