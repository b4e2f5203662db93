/*
 * A boolean list whose add may throw an IOException.
 */
package kd.bos.olapServer.collections

import java.io.IOException

interface IMutableListBoolean : IImmutableListBoolean {
    @Throws(IOException::class)
    fun add(value: Boolean): Int
}
