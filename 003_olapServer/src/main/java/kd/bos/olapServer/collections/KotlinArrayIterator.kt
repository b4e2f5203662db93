/*
 * Adapts an array to a cursor iterator where next advances and reports whether current is valid.
 */
package kd.bos.olapServer.collections

internal class KotlinArrayIterator<T>(private val source: Array<T>) : IReferenceIterator<T> {
    private var index = -1

    override fun next(): Boolean {
        return ++index < source.size
    }

    override val current: T
        get() = source[index]
}
