/*
 * Adds to the read-only long list an add that can throw IOException.
 */
package kd.bos.olapServer.collections

import java.io.IOException

interface IMutableListLong : IImmutableListLong {
    @Throws(IOException::class)
    fun add(value: Long): Int
}
