package kd.bos.olapServer.collections

/**
 * Walks the (index, value) pairs of a long list; both are valid only after next returned true.
 */
interface IIndexValueIterator : IIterator {
    val index: Int
    val value: Long
}
