package kd.bos.olapServer.collections

/**
 * Encodes a value as a long and back; getMax is the bound of the encoded values.
 */
interface ILongConverter<Y> {
    fun getMax(): Long

    fun toX(y: Y): Long

    fun toY(x: Long): Y
}
