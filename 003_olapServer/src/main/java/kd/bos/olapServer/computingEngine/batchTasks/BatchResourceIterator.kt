/*
 * Provides a batch iterator whose load either delegates a whole batch to a supplied load function
 * or maps the source one item at a time. Unlike the locked variant, it takes no lock on the
 * source.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

class BatchResourceIterator<TOut, T : TOut, TSource : IIterator>: AbstractBatchLockedResourceIterator<TOut, T> {

    private val source: TSource
    private val map: ((TSource) -> T)?
    private val loadFunc: ((TSource, Array<T>, Int) -> Int)?

    internal constructor(source: TSource, cacheArray: Array<T>, loadFunc: (TSource, Array<T>, Int) -> Int)
            : super(cacheArray) {
        this.source = source
        this.loadFunc = loadFunc
        map = null
    }

    internal constructor(source: TSource, cacheArray: Array<T>, map: (TSource) -> T)
            : super(cacheArray) {
        this.source = source
        loadFunc = null
        this.map = map
    }


    /**
     * Each constructor sets exactly one of loadFunc and map, and a set loadFunc is used in
     * preference to map.
     */
    override fun load(array: Array<T>, size: Int): Int {
        val loadf = loadFunc
        if (loadf != null) {
            return loadf(source, array, size)
        }

        val mapf = map
        if (mapf != null) {
            var realSize = 0
            while (realSize < size && source.next()) {
                array[realSize++] = mapf(source)
            }
            return realSize
        }

        // This is reached only if both functions are null, which neither constructor allows.
        throw RuntimeException()
    }
}
