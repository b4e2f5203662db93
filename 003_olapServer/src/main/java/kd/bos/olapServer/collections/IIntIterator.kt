package kd.bos.olapServer.collections

/**
 * Wraps a Kotlin IntIterator in KotlinIntIterator so it can be used as IIntIterator.
 */
fun IntIterator.toIntIterator(): IIntIterator
        = KotlinIntIterator(this)
