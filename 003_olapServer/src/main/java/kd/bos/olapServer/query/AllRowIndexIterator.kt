/*
 * Yields each index from start to start + rowCount - 1, and current is read only after next
 * returns true.
 */
package kd.bos.olapServer.query

class AllRowIndexIterator(start: Int, rowCount: Int) : IRowIndexIterator {
    constructor(rowCount: Int) : this(0, rowCount)
    override val current: Int
        get() = _currentIndex
    private val _end: Int = start + rowCount
    private var _currentIndex = start - 1
    override operator fun next(): Boolean {
        _currentIndex++
        return _currentIndex < _end
    }
}
