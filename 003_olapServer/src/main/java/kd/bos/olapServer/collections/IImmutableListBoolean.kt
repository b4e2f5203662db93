/*
 * Read-only list of booleans read by index as primitives.
 */
package kd.bos.olapServer.collections

interface IImmutableListBoolean {
    operator fun get(index: Int): Boolean

    val count: Int
}
