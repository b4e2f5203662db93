/*
 * Flattens a source of iterators. Each source position is transformed into an inner iterator, and
 * that iterator is drained through target before the source advances. Once the source is
 * exhausted, the state stays End and every later next call returns false.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

open class FlatMapIterator<TSource : IIterator, TTarget : IIterator>(val source: TSource, private val transform: (TSource) -> TTarget) : IIterator {
    private var _state = States.ShouldLoadData
    private var _target: TTarget? = null
    val target: TTarget get() = _target!!

    override fun next(): Boolean {
        do {
            if (_state == States.Next) {
                // When the current inner iterator runs out, the loop goes back to loading the next
                // source item.
                if (target.next())
                    return true
                _state = States.ShouldLoadData
            }

            if (_state == States.ShouldLoadData) {
                if (source.next()) {
                    _target = transform(source)
                    if (_target != null)
                        _state = States.Next
                } else
                    _state = States.End
            }
        } while (_state != States.End)
        return false
    }

    private enum class States {
        Next,
        ShouldLoadData,
        End
    }
}
