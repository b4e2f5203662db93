package kd.bos.olapServer.query

/**
 * Joins the ranges from an IntSpliterator into one index stream, taking a new range when the
 * current one runs out.
 */
class AllRowParallelIndexIterator(private val spliterator: IntSpliterator) : IRowIndexIterator
{
    private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty
    override val current: Int
        get() = _currentItr.current

    override fun next(): Boolean {
        // At most one new range is fetched per call.
        return _currentItr.next() || getNextRange().next()
    }

    private fun getNextRange() : IRowIndexIterator {
        val range = spliterator.nextRange()
        val iterator = if (range.count == 0) IRowIndexIterator.Empty else AllRowIndexIterator(range.index, range.count)
        _currentItr = iterator
        return iterator
    }
}
