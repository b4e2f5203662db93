/*
 * Hash index over a key list: the base map uses the buckets and entries to find candidate
 * positions and asks this class to compare the key at a position and to return it. Keys live in
 * their own list, so a position here is also a position in any parallel value list.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

internal class ImmutableIndexMap<TKey : Any> : AbstractImmutableMap<TKey>, IImmutableIndexMap<TKey> {
    private val keys: IImmutableList<TKey>;
    private val keysEx: IListEqualEx<TKey>?

    constructor(buckets: IImmutableArrayInt, entries: IImmutableListHashMapEntry, keys: IImmutableList<TKey>, comparer: IEqualityComparer<in TKey>)
            : super(buckets, entries, comparer) {
        this.keys = keys;
        // When the key list implements IListEqualEx, comparison happens inside the list without
        // fetching the key.
        this.keysEx = keys as? IListEqualEx<TKey>
    }

    constructor(buckets: IImmutableArrayInt, entries: IImmutableListHashMapEntry, keys: IImmutableList<TKey>)
            : this(buckets, entries, keys, DefaultEqualityComparer.default) {
    }

    override fun equalsKey(index: Int, key: TKey): Boolean {
        // Otherwise the stored key is read and compared with the comparer.
        return keysEx?.isValueAtIndex(index, key) ?: comparer.equals(keys[index], key)
    }

    override fun getKey(index: Int): TKey {
        return keys[index]
    }

    /**
     * Releases the base stores first, then the key list if it is Closeable.
     */
    override fun close() {
        super.close()
        (keys as? Closeable)?.close();
    }
}
