/*
 * Supplies an iterator that pulls items in batches into one reusable array through the subclass's
 * load, then hands them out one at a time through next and current. Each batch is larger than the
 * last until it reaches the array's capacity.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator

abstract class AbstractBatchLockedResourceIterator<TOut, T : TOut> internal constructor(private val cacheArray: Array<T>) : IReferenceIterator<TOut> {
    private var _current: T

    private var _size = 0
    private var _index = 0
    private var _loadSize = 2

    protected abstract fun load(array: Array<T>, size: Int): Int

    // Doubles the batch size on every load until it reaches the cache capacity.
    private fun loadArray(): Array<T> {
        // Starting from 2, the first load requests 4 items. With a 10-slot cache the requests run
        // 4, 8, 10, 10, and so on.
        var loadSize = _loadSize
        if (loadSize < cacheArray.size) {
            loadSize *= 2
            _loadSize = loadSize
        }

        if (loadSize > cacheArray.size) {
            loadSize = cacheArray.size
        }

        _size = load(cacheArray, loadSize)
        _index = 0
        return cacheArray
    }

    init {
        require(cacheArray.isNotEmpty())
        // current is preset to slot 0, so it is never unset, even before the first next.
        _current = cacheArray[0]
    }

    override fun next(): Boolean {
        var array = cacheArray
        if (_index >= _size) {
            array = loadArray()
            // A load that returns 0 ends iteration, and each further next calls load again.
            if (_size == 0) {
                return false
            }
        }

        _current = array[_index++]
        return true
    }

    override val current: TOut get() {
        return _current
    }
}
