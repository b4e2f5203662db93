/*
 * Advances the source until the predicate accepts its current position and returns false once the
 * source runs out.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

class FilterIterator<TSource : IIterator>(val source: TSource, private val predicate: (TSource) -> Boolean) : IIterator {
    override fun next(): Boolean {
        while (source.next()) {
            if (predicate(source))
                return true
        }
        return false
    }
}
