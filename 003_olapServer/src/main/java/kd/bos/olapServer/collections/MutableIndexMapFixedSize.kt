/*
 * Index map for keys that a converter turns into a whole number in 0 until max, using two short
 * arrays instead of hashing. buckets maps that number to its entry index, and entries maps the
 * entry index back to the number. Shorts are read as unsigned, so up to 65535 slots fit. -1 (65535
 * unsigned) marks an empty bucket, and it never matches a real entry index, because entries stay
 * below max.
 */
package kd.bos.olapServer.collections

/**
 * 索引映射表
 * @param max 最大索引
 * @param converter 定长转转换器
 */
class MutableIndexMapFixedSize<TKey>(val max:Int,val converter: ILongConverter<TKey>):IMutableIndexMap<TKey> {
    private var _count = 0
    private val _buckets:ShortArray //桶索引
    private val _entries:ShortArray //条目列表
    override val count: Int
        get() = _count
    init {
        require(max >= 0 && max <= maxSize)
        _buckets = ShortArray(max){ null_Index }
        _entries = ShortArray(max)
    }
    companion object {
        const val maxSize = Short.MAX_VALUE * 2 + 1
        private const val null_Index = (-1).toShort()
    }
    override fun getKey(index: Int): TKey {
        require(index in 0 until _count)
        // Stored shorts are read as unsigned, so the number 40000, saved as a negative short,
        // comes back as 40000 before the converter rebuilds the key.
        val converIndex = _entries[index].toUShort().toLong()
        return converter.toY(converIndex)
    }

    override fun getKeyIndex(key: TKey): Int {
        val index = converter.toX(key).toInt()
        require(index in 0 until max)
        val entryIndex = _buckets[index]
        return if(entryIndex == null_Index) {
            -1
        } else {
            entryIndex.toUShort().toInt()
        }
    }

    /**
     * A new entry is reported as -n-1: the first key with number 7 sets count to 1, buckets[7] to
     * 0 and entries[0] to 7, then returns -1. Int.MIN_VALUE means the strategy refused the add.
     */
    override fun getOrAdd(key: TKey,strategy: IGetOrAddStrategy?): Int {
        val index = converter.toX(key).toInt()
        require(index in 0 until max)
        val entryIndex = _buckets[index]
        return if(entryIndex == null_Index) {
            if (strategy == null || strategy.canAdd()) {
                val newEntryIndex = _count
                _count++
                _buckets[index] = newEntryIndex.toShort()
                _entries[newEntryIndex] = index.toShort()
                -newEntryIndex - 1
            } else {
                Int.MIN_VALUE
            }
        } else {
            entryIndex.toUShort().toInt()
        }
    }

    /**
     * Requires the key to be absent, and returns the plain new entry index rather than the -n-1
     * form.
     */
    override fun add(key: TKey): Int {
        val index = converter.toX(key).toInt()
        require(index in 0 until max)
        val entryIndex = _buckets[index]
        require(entryIndex == null_Index)
        val newEntryIndex = _count
        _count++
        _buckets[index] = newEntryIndex.toShort()
        _entries[newEntryIndex] = index.toShort()
        return newEntryIndex
    }

}
