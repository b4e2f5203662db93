/*
 * An appendable int list that can also overwrite a value at an index.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetListInt : IMutableListInt {
    operator fun set(index: Int, value: Int)
}
