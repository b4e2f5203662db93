package kd.bos.olapServer.collections

/**
 * Fixed-length int array; unlike a list its length only changes through resize.
 */
interface IImmutableArrayInt {
    operator fun get(index: Int): Int

    val length: Int
}
