/*
 * Long array settable by index; resize changes its length.
 */
package kd.bos.olapServer.collections

interface IMutableArrayLong {
    operator fun get(index: Int): Long

    operator fun set(index: Int, value: Long)

    val length: Int

    fun resize(newSize: Int)
}
