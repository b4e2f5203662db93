/*
 * Like ReferenceMapIterator, but transform receives the source iterator itself; the result is
 * cached, and current throws before the first next or after next returns false.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceMapIterator2<S,R> (
        private val source : S,
        private val transform : (S) -> R)
    : IReferenceIterator<R>
    where S : IIterator {

    private var _current : R? = null

    override fun next(): Boolean {
        val result =   source.next()
        this._current = if (result) transform(source) else null
        return result
    }

    override val current: R
        get() = _current!!

}
