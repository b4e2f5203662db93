/*
 * Wraps an Iterator as a cursor; current throws before the first successful next because of its
 * non-null assertion.
 */
package kd.bos.olapServer.collections

internal class KotlinIterator<out T>(private val source: Iterator<T>) : IReferenceIterator<T> {
    private var _current: T? = null

    override val current: T get() = _current!!

    override operator fun next(): Boolean {
        val result = source.hasNext()
        if (result)
            _current = source.next()
        return result
    }
}
