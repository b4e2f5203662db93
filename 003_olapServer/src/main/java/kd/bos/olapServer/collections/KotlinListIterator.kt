/*
 * Cursor over a List by position; index starts at -1 so the first next selects element 0.
 */
package kd.bos.olapServer.collections

internal class KotlinListIterator<T>(private val source: List<T>) : IReferenceIterator<T> {
    private var index = -1

    override fun next(): Boolean {
        return ++index < source.size
    }

    override val current: T get() = source[index]
}
