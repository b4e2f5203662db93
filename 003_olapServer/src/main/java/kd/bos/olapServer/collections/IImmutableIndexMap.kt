package kd.bos.olapServer.collections

/**
 * Maps each key to its index of insertion; getKeyIndex returns a negative value for a missing key.
 */
interface IImmutableIndexMap<K> {
    val count: Int

    fun getKeyIndex(key: K): Int

    fun getKey(index: Int): K
}
