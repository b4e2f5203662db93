/*
 * Read-only keyed lookup with a count, iterable as map entries.
 */
package kd.bos.olapServer.collections

interface IImmutableDictionaryEx<K, out E> : Iterable<Map.Entry<K, E>> {
    val count: Int

    fun tryGetValue(key: K): E?
}
