/*
 * Lets several readers share one int iterator by copying its values, under a lock on the source,
 * in batches of up to 512 into a private buffer. Values are then served one at a time without
 * locking. next refills the buffer once it is used up and returns false when a refill yields
 * nothing. Each instance has its own buffer, so each batch one reader gets is a contiguous run of
 * the source.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.query.IRowIndexIterator

internal class IntBatchLockedResourceIterator<TSource> (
        private val source: TSource
) : IRowIndexIterator where TSource : IIntIterator
{
    private val cacheArray : IntArray

    private var _current : Int

    private var _size : Int

    private var _index : Int

    init {
        512.let {
            cacheArray = IntArray(it)
            require(cacheArray.isNotEmpty())

            // Before the first next, current is the buffer's initial value 0.
            _current = cacheArray[0]
            _size = 0
            _index = 0
        }
    }

    // 在源迭代器上加锁，批量读取最多size个值到array中，返回实际读取的数量
    private fun load(array: IntArray, size: Int): Int {
       synchronized(source) {
            var realSize = 0

            while (realSize < size && source.next()) {
                array[realSize++] = source.current
            }

            return realSize
        }
    }

    private fun loadArray(): IntArray {
        _size = load(cacheArray, cacheArray.size)
        _index = 0
        return cacheArray
    }

    override fun next(): Boolean {
        var array = cacheArray

        // For example, after a full batch of 512, _index reaches 512 and the next call reloads; a
        // short batch of 3 serves three values, then reloads.
        if (_index >= _size) {
            array = loadArray()

            if (_size == 0) {
                return false
            }
        }

        _current = array[_index]

        _index++

        return true
    }

    override val current: Int
        get() = _current
}
