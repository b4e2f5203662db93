package kd.bos.olapServer.collections

/**
 * Lets a list compare an element in place, without reading the element out first.
 */
interface IListEqualEx<T> {
    fun isValueAtIndex(index: Int, value: T): Boolean
}
