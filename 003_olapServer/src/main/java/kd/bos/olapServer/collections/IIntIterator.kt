package kd.bos.olapServer.collections

/**
 * An IIterator over ints, so current needs no boxing.
 */
interface IIntIterator : IIterator {
    val current: Int
}

/**
 * Wraps a Kotlin IntIterator in KotlinIntIterator so it can be used as IIntIterator.
 */
fun IntIterator.toIntIterator(): IIntIterator
        = KotlinIntIterator(this)
