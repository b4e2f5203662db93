/*
 * next advances the source until the predicate accepts an element, stores it and returns true; it
 * returns false when the source runs out. Reading current before any match throws, because
 * _current is still null.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceFilterIterator<T> (
        val source : IReferenceIterator<T>,
        private val predicate : (T) -> Boolean)
    : IReferenceIterator<T> {

    private var _current : T? = null

    override val current: T
        get() {return _current!!}

    override fun next(): Boolean {
        while (source.next()) {
            val current = source.current
            if (predicate(current)) {
                this._current = current
                return true
            }
        }

        return false
    }
}
