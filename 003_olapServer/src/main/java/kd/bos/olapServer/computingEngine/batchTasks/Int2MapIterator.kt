/*
 * Adapts an int iterator to a reference iterator; transform runs on every read of current, so
 * repeated reads call it again.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.collections.IReferenceIterator

class Int2MapIterator<R> (
        private val source : IIntIterator ,
        private val transform : (Int) -> R
) : IReferenceIterator<R> {
    override fun next(): Boolean {
        return source.next()
    }

    override val current: R
        get() = transform(source.current)
}
