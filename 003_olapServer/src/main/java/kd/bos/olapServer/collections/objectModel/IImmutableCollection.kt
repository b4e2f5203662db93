package kd.bos.olapServer.collections.objectModel

/**
 * A read-only collection with access by position.
 */
interface IImmutableCollection<out E> : Iterable<E> {
    operator fun get(index: Int): E

    val count: Int
}
