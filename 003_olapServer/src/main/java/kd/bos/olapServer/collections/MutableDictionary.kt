/*
 * Stores keys in an index map and values in a list that runs parallel to it, so a key's index in
 * the map is also the position of its value in the list. Writes are reported to an optional
 * observer, and force flushes both parts.
 */
package kd.bos.olapServer.collections

/**
 * 可变的字典(可以向字典中添加数据或者修改原有的值)
 */
internal open class MutableDictionary<TMap: IMutableIndexMap<K>,TList: IMutableCanSetList<E>,K,E>(
        indexMap: TMap,
        valueList:TList):ImmutableDictionary<TMap,TList,K,E>(indexMap,valueList),IMutableDictionary<K,E>,IDataContainer{
    /**
     * 添加或更新键值(若是添加返回新的索引,若是更新返回原来的索引)
     * @param key 键
     * @param value 值
     * @param strategy 存储策略
     * @param dataObserver 数据观察者
     */
    override fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>?, dataObserver:IMutableDictionaryObserver<K,E>?): Int {
        val index = indexMap.getOrAdd(key,strategy)
        // A negative index -n-1 means the map has just created entry n, so the value list must
        // grow to exactly position n. Int.MIN_VALUE means the strategy refused the add, so nothing
        // is stored and that value is returned.
        if(index < 0) { //不存在
            if(index == Int.MIN_VALUE){ //禁止自动新增(导致最终结果为添加不了数据)

            } else { //需要放置数据
                val addIndex = valueList.add(value)
                dataObserver?.onAdded(addIndex,key,value)
                require(addIndex == (-index - 1))
            }
        } else { //存在
            // For an existing key, a strategy that supports it merges the stored value with the
            // new one; otherwise the new value replaces the stored one.
            val modifiedValue = strategy.let { if(it != null && it.supportModifiedValue) {
                val oldValue = valueList[index]
                it.modifiedValue(oldValue,value)
            }  else { value } }
            valueList[index] = modifiedValue
            dataObserver?.onUpdated(index,key, modifiedValue)
        }
        return index
    }

    override fun force() {
        (indexMap as? IDataContainer)?.force()
        (valueList as? IDataContainer)?.force()
    }
}
