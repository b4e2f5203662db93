/*
 * Converts values to int codes and back, from bytes or from one int.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

interface IEncoding {
    fun encode(value: Any?, ctx: EncodeContext): Int
    fun decode(byteArray: ByteArray, len: Int): Any
    fun decode(zipInt: Int): Any
}
