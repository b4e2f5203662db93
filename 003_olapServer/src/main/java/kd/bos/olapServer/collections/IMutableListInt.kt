/*
 * A read-only int list that can also append values.
 */
package kd.bos.olapServer.collections

interface IMutableListInt : IImmutableListInt {
    fun add(value: Int): Int
}
