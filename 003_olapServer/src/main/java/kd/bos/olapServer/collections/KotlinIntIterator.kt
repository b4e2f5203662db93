package kd.bos.olapServer.collections

/**
 * Wraps an IntIterator as a cursor; current keeps the last value after the end and reads 0 before
 * the first next.
 */
internal class KotlinIntIterator(private val source: IntIterator) : IIntIterator {
    private var _current: Int = 0

    override val current: Int get() = _current

    override operator fun next(): Boolean {
        val result = source.hasNext()
        if (result)
            _current = source.nextInt()
        return result
    }
}
