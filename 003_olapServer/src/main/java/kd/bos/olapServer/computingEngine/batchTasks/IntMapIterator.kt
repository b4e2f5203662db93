/*
 * Adapts a reference iterator to an int iterator; current applies transform to the source element
 * on every read and caches nothing.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.collections.IReferenceIterator

class IntMapIterator<T> (
        private val source : IReferenceIterator<out T> ,
        private val transform : (T) -> Int
) : IIntIterator {
    override fun next(): Boolean {
        return source.next()
    }

    override val current: Int
        get() = transform(source.current)
}
