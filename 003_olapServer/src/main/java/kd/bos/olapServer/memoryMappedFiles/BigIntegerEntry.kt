/*
 * Hash-map entry holding a BigInteger value alongside the inherited hash code and next index.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer.collections.HashMapEntry

internal class BigIntegerEntry(HashCode: Int, Next: Int, value: BigInteger) : HashMapEntry(HashCode, Next) {
    val value = value;
}
