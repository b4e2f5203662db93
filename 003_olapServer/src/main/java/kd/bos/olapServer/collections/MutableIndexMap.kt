/*
 * Hash-based index map that keeps each key in a separate list running parallel to the entry list,
 * so a key's entry index is also its position in keys. The base map does lookup and insertion,
 * while this class supplies the insert callback, key comparison and key retrieval. Key equality
 * uses the list's own isValueAtIndex when the list supports it, and the comparer otherwise. force
 * and close reach the keys list after the base structures.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

/**
 * 可变的索引映射表
 * @param keys 按照Key存储的列表
 * @param buckets 桶索引(映射到条目列表中真实的索引)
 * @param entries 所有hashEntry
 * @param comparer 比较器
 */
open class MutableIndexMap<TKey : Any>(
        buckets:IMutableArrayInt,
        entries:IMutableListHashMapEntry<HashMapEntry>,
        private val keys:IMutableList<TKey>,
        comparer: IEqualityComparer<in TKey>): AbstractMutableMap<TKey, HashMapEntry>(buckets,entries, comparer), IMutableIndexMap<TKey> {
    private val _addEntryFunction = AddEntryFunction<TKey>(entries,keys)
    @Suppress("UNCHECKED_CAST")
    private val keysEx = keys as? IListEqualEx<TKey>
    companion object {
        /**
         * 当前映射表
         */
        internal var Current_Map: AbstractImmutableMap<*>? = null
        // Renders the link counters of whatever map is held in Current_Map, or an empty text when
        // none is set.
        internal val statistics_NodeCounts_String get() ="${Current_Map?.getLinkCountersString() ?: ""}"

        /**
         * 解析索引(返回实际索引和是否为新增)
         */
        internal fun Int.toPair() = if(this < 0) {
            Pair(-this - 1,true)
        } else {
            Pair(this,false)
        }
    }
    /**
     * 构造函数
     * @param buckets 桶索引(映射到条目列表中真实的索引)
     * @param entries 所有hashEntry
     * @param keys 按照Key存储的列表
     */
    constructor(buckets:IMutableArrayInt,
                entries:IMutableListHashMapEntry<HashMapEntry>,
                keys:IMutableList<TKey>):this(buckets,entries,keys,DefaultEqualityComparer.default)

    /**
     * 添加函数
     */
    private class AddEntryFunction<TKey>(private val entries:IMutableListHashMapEntry<HashMapEntry>,
                                         private val keys:IMutableList<TKey>
    ):IAddEntryFunction<TKey>{
        // The same entry object is refilled on every call instead of a new one being allocated for
        // each insert.
        private val _cachedEntry = HashMapEntry()
        override fun invoke(key: TKey, hashcode: Int, next: Int): Int {
            _cachedEntry.hashCode = hashcode
            _cachedEntry.next =  next
            val entryIndex = entries.add(_cachedEntry)
            // Entries and keys must grow in step, otherwise the mapping from entry index to key
            // would be wrong, so a mismatch fails at once.
            require(entryIndex == keys.add(key))
            return entryIndex
        }
    }

    /**
     * 获取或添加索引
     */
    override fun getOrAdd(key: TKey,strategy: IGetOrAddStrategy?): Int {
        return getOrAdd(key,_addEntryFunction,strategy)
    }

    /**
     * 添加索引(一定新增,其余行为不受控)
     * @param key 传入的键
     */
    override fun add(key: TKey): Int {
        return add(key,_addEntryFunction)
    }

    /**
     * 指定的索引的键值是否与指定键相等
     * @param index 条目索引
     * @param key 指定的键
     */
    override fun equalsKey(index: Int, key: TKey): Boolean {
        return keysEx?.isValueAtIndex(index, key)
                ?: comparer.equals(keys[index],key)
    }

    override fun getKey(index: Int): TKey {
        return keys[index]
    }

    override fun force() {
        super.force()
        (keys as? IDataContainer)?.force()
    }

    override fun close() {
        super.close()
        (keys as? Closeable)?.close()
    }

}
