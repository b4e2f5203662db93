/*
 * Reference-element form of FlatMapIterator: the base class walks the inner iterators produced by
 * transform, and current reads the element of its current target.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceFlatMapIterator<TSource, R> (
        source : TSource,
        transform : (TSource) -> IReferenceIterator<out R>) :
        FlatMapIterator<TSource, IReferenceIterator<out R> >(source, transform), IReferenceIterator<R>
        where TSource : IIterator
{
    override val current: R
        get() = target.current
}
