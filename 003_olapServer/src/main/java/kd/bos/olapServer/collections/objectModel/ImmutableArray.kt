/*
 * Wraps an array in the read-only collection interface, indexing, counting and iterating the array
 * itself.
 */
package kd.bos.olapServer.collections.objectModel

class ImmutableArray<E>(private val elements: Array<E>) : IImmutableCollection<E> {
    override fun get(index: Int) = elements[index]

    override val count: Int get() = elements.size

    override fun iterator(): Iterator<E> = elements.iterator()
}
