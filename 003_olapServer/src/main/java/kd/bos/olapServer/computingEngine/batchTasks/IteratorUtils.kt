/*
 * Extension functions that build iterator pipelines by wrapping the receiver in adapter classes.
 * map and mapToInt convert between reference and int iterators. flat and flat2 expand each source
 * position into an inner iterator. filter keeps the positions the predicate accepts, and the
 * predicate receives the source iterator itself, not an element.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator

/**
 * Returns an iterator that applies the given [transform] function
 * to each element of this iterator.
 */
fun <T, R> IReferenceIterator<out T>.map(transform: (T) -> R): IReferenceIterator<R>
        = ReferenceMapIterator<T, R>(this, transform)

fun <T> IReferenceIterator<out T>.mapToInt(transform: (T) -> Int): IIntIterator
        = IntMapIterator<T>(this, transform)

fun <R> IIntIterator.map(transform: (Int) -> R): IReferenceIterator<R> {
    return Int2MapIterator<R>(this, transform)
}

/**
 * flat2 returns the concrete FlatMapIterator typed by TTarget, while flat exposes only elements of
 * type R.
 */
fun <TSource,TTarget> TSource.flat2(map: (TSource) -> TTarget): FlatMapIterator<TSource, TTarget>
    where TSource : IIterator, TTarget : IIterator
        = FlatMapIterator(this, map)

fun <TSource,R> TSource.flat(transform: (TSource) -> IReferenceIterator<out R>): IReferenceIterator<R>
    where TSource : IIterator
        = ReferenceFlatMapIterator (this, transform)

fun <TSource> TSource.filter(predicate: (TSource) -> Boolean): IIterator
    where TSource : IIterator
        = FilterIterator(this, predicate)
