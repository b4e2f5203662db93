package kd.bos.olapServer.collections

/**
 * A member's bitmap as used by queries, with a scanner to skip runs of empty words.
 */
interface IQueryBitmap : IImmutableBitmap {
    val indexScanner: IIndexScanner

    val allValueIsZero: Boolean
}
