/*
 * Returns, in ascending order, the positions in startIndex until startIndex + count that the
 * IIndexScanner does not report as empty. It jumps over each empty run with getNextEmptyCount and
 * takes each valid run with getNextValidCount, rather than testing every position. All advancing
 * happens in hasNext, which leaves _current on the position to return. nextInt only reads that
 * position, so each nextInt must follow exactly one hasNext that returned true.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexScanner

class IndexIterator(private val scanner: IIndexScanner, startIndex: Int, count: Int) : IntIterator() {

    constructor(scanner: IIndexScanner, count: Int) : this(scanner, 0, count)

    private val _endIndex: Int = startIndex + count
    private var _state = if (_endIndex == startIndex) IndexState.End else
        if (scanner.isEmptyValue(startIndex)) IndexState.Empty else IndexState.Valid
    private var _hasValidIndex: Boolean = false
    private var _current: Int
    private var _validCount: Int = 0

    init {
        require(startIndex >= 0)
        require(count >= 0)
        _current = startIndex
    }

    private enum class IndexState {
        Init, Valid, Empty, End
    }

    override fun hasNext(): Boolean {
        if (_hasValidIndex && hasNextIndex()) {
            return true
        }
        // Trace: with 0–2 valid, 3–4 empty and 5–9 valid, the first call takes a run of 3 and
        // yields 0. Later calls step to 1 and 2. The empty scan then moves _current from 3 to 5,
        // and 5 to 9 follow.
        while (_current < _endIndex) {
            if (_state == IndexState.Valid && scanValidIndexes()) {
                _hasValidIndex = true
                _state = IndexState.Empty
                return true
            }
            if (_state == IndexState.Empty && scanEmptyIndexes()) {
                _state = IndexState.Valid
            }
        }
        _state = IndexState.End
        return false
    }

    private fun scanEmptyIndexes(): Boolean {
        val maxEmptyCount = _endIndex - _current
        val emptyCount = scanner.getNextEmptyCount(_current, maxEmptyCount)
        require(emptyCount >= 0)
        _current += emptyCount
        return emptyCount > 0
    }

    private fun scanValidIndexes(): Boolean {
        val minValidCount = _endIndex - _current
        val validCount = scanner.getNextValidCount(_current, minValidCount)
        _validCount = validCount
        return validCount > 0
    }

    private fun hasNextIndex(): Boolean {
        _current++
        _validCount--
        if (_validCount <= 0) {
            _hasValidIndex = false
            return false
        }
        return true
    }

    override fun nextInt(): Int {
        return _current
    }

}
