/*
 * Read-only list of longs read by index as primitives.
 */
package kd.bos.olapServer.collections

interface IImmutableListLong {
    operator fun get(index: Int): Long

    val count: Int
}
