/*
 * Maps keys to int indices; the one-argument getOrAdd passes no strategy.
 */
package kd.bos.olapServer.collections

interface IMutableIndexMap<K> : IImmutableIndexMap<K> {

    fun getOrAdd(key: K): Int {
        return getOrAdd(key, null)
    }

    fun getOrAdd(key: K, strategy: IGetOrAddStrategy?): Int
    fun add(key: K): Int
}
