/*
 * Read-only list read by index, with count giving its size.
 */
package kd.bos.olapServer.collections

interface IImmutableList<out E> {
    operator fun get(index: Int): E

    val count: Int
}
