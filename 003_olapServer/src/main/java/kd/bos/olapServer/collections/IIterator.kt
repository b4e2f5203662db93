package kd.bos.olapServer.collections

/**
 * Cursor-style iterator: next moves to the following element and returns false once none is left.
 */
interface IIterator {
    fun next(): Boolean
}
