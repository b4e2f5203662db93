/*
 * Wraps an index map and a parallel value list as a read-only dictionary: the map turns a key into
 * a position, and the value at that position in the list is the key's value. Entries are produced
 * lazily by position, so iteration reads each key and value only when asked. Closing forwards to
 * whichever backing store is Closeable.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

internal open class ImmutableDictionary<out TMap : IImmutableIndexMap<K>, out TList : IImmutableList<out E>, K, out E>
    (protected val indexMap: TMap, protected val valueList: TList)
    : IImmutableDictionaryEx<K, E>, Closeable {
    init {
        // Positions from the map index directly into the list, so both must hold the same number
        // of items.
        require(indexMap.count == valueList.count) { "indexMap.count(${indexMap.count}) != valueList.count(${valueList.count}))" }
    }

    override val count: Int
        get() = indexMap.count

    override fun tryGetValue(key: K): E? {
        val index = indexMap.getKeyIndex(key)
        // A negative index means the key is absent, which gives null here.
        return if (index >= 0) valueList[index] else null
    }

    override operator fun iterator(): Iterator<Map.Entry<K, E>> {
        return EntryIterator()
    }

    private inner class EntryIterator : Iterator<Map.Entry<K, E>> {
        private var _index = 0

        override fun hasNext(): Boolean {
            return _index < indexMap.count
        }

        override fun next(): Map.Entry<K, E> {
            val index = _index++
            return SimpleEntry(index)
        }
    }

    /**
     * Holds only the position; the key and the value are read again on each access.
     */
    private inner class SimpleEntry(private val index: Int) : Map.Entry<K, E>
    {
        override val key: K
            get() = indexMap.getKey(index)

        override val value: E
            get() = valueList[index]
    }

    override fun close() {
        (indexMap as? Closeable)?.close()
        (valueList as? Closeable)?.close()
    }
}
