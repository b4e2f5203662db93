/*
 * Fills the batch array by advancing a shared source and mapping each position, holding the
 * source's monitor for the whole batch so that iterators sharing one source never interleave
 * reads.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

class BatchLockedResourceIterator<TOut, T : TOut, TSource : IIterator> internal constructor(private val source: TSource, cacheArray: Array<T>, private val map: (TSource) -> T) : AbstractBatchLockedResourceIterator<TOut, T>(cacheArray) {

    override fun load(array: Array<T>, size: Int): Int {
        var realSize = 0

        synchronized(source) {
            while (realSize < size && source.next()) {
                array[realSize++] = map(source)
            }
        }

        return realSize
    }
}
