/*
 * Applies transform once per successful next and caches the result, so repeated reads of current
 * do not call it again; current throws after next returns false.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceMapIterator<T, R> (
        source : IReferenceIterator<out T>,
        private val transform: (T) -> R
) : IReferenceIterator<R> {

    private var _current : R? = null

    private val source = source

    override fun next(): Boolean {
        val result = this.source.next()
        this._current = if(result) transform(this.source.current) else null
        return result
    }

    override val current: R
        get() {return _current!!}
}
