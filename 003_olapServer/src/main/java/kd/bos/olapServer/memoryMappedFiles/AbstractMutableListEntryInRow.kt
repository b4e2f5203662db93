package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry

/**
 * 数据与实体存放在同一行不同列的实体基类。
 *
 * @param <TEntry> 实体数据类型
 * @param <TKey> key类型
 *
 * @param metadata Container header information
 */
internal abstract class AbstractMutableListEntryInRow<TKey, TEntry : HashMapEntry>(metadata: ListMetadata) : AbstractMutableListEntry<TEntry>(metadata) {
    /**
     * 获取具体键的接口
     */
    abstract fun getValue(index: Int): TKey

    /**
     * 创建实体的接口
     */
    abstract fun createEntry(key: TKey, hashcode: Int, next: Int): TEntry
}
