/*
 * Hash set of keys built on AbstractMutableMap, whose bucket array and entry list hold the chained
 * entries. A key's index is the position of its entry in entryList. AddEntryFunction is the single
 * insertion path for add, getOrAdd and getOrPut. It has entryList build an entry from the key, its
 * hash code and the next-chain link, then appends it. Keys are read back out of the stored
 * entries.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.AbstractMutableMap
import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IAddEntryFunction
import kd.bos.olapServer.collections.IGetOrAddStrategy
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableListHashMapEntry
import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

internal class MutableSetT<TKey : Any, TEntry : HashMapEntry>(bucket: IMutableArrayInt,private val entryList:AbstractMutableListEntryInRow<TKey,TEntry>,comparer:IEqualityComparer<TKey>)
    : AbstractMutableMap<TKey, TEntry>(bucket,entryList as IMutableListHashMapEntry<TEntry>,comparer),IMutableIndexMap<TKey>{
    private val _addEntryFunction=AddEntryFunction()

    /**
     * Falls back to the default equality comparer for TKey.
     */
    constructor(bucket: IMutableArrayInt,entryList:AbstractMutableListEntryInRow<TKey,TEntry>):this(bucket,entryList, DefaultEqualityComparer.getDefault())

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Int {
        return getOrAdd(key,_addEntryFunction,strategy)
    }

    override fun add(key: TKey): Int {
        return super.add(key, _addEntryFunction)
    }

    override fun getKey(index: Int): TKey {
        return entryList.getValue(index)
    }

    override fun equalsKey(index: Int, key: TKey): Boolean {
        // Compares with Kotlin ==, which calls equals, not the comparer given to the constructor.
        return key==entryList.getValue(index)
    }

    fun getOrPut(key:TKey):Boolean{
        return getOrAdd(key,_addEntryFunction)>=0
    }

    fun contains(key: TKey): Boolean {
        // Looks the key up without adding it, unlike getOrPut.
        return getKeyIndex(key) >= 0
    }

    private inner class AddEntryFunction:IAddEntryFunction<TKey>{
        override fun invoke(key: TKey, hashcode: Int, next: Int): Int {
            return entryList.add(entryList.createEntry(key, hashcode, next))
        }
    }
}
