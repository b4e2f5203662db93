package kd.bos.olapServer.collections

/**
 * A bitmap read as 64-bit words: the word at index holds rows index*64 until index*64+64.
 */
interface IImmutableBitmap {
    operator fun get(index: Int): Long
}
