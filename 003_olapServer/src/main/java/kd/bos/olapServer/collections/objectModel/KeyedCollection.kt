/*
 * Stores values twice: in a hash map keyed by what the subclass's getKey returns, and in a list
 * that keeps insertion order. Key lookups use the map, while lookups by position and iteration use
 * the list, so values must enter through add, which addAll calls for each value.
 */
package kd.bos.olapServer.collections.objectModel

import kd.bos.olapServer.tools.Res

abstract class KeyedCollection<TKey, TValue> : IImmutableKeyedCollection<TKey, TValue> {
    private val itemsMap: HashMap<TKey, TValue>
    private val items: MutableList<TValue>

    init {
        this.itemsMap = HashMap()
        this.items = mutableListOf()
    }

    override fun tryGet(key: TKey): TValue? = this.itemsMap[key]

    override val count: Int get() = this.itemsMap.size

    override fun iterator(): Iterator<TValue> = this.items.iterator()

    override operator fun get(key: TKey): TValue {
        // A missing key throws here; use tryGet to get null instead.
        return this.itemsMap[key] ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, key)
    }

    override operator fun get(index: Int) = this.items[index]

    protected abstract fun getKey(value: TValue): TKey

    fun containsKey(key: TKey) = this.itemsMap.containsKey(key)

    fun add(value: TValue) {
        // A key that is already present makes this throw, and the value is then not appended to
        // the list.
        val old = this.itemsMap.put(this.getKey(value), value)
        if (old != null) {
            throw Res.getRuntimeException(Res.MetadataCollectionException_1, this.getKey(value))
        }

        this.items.add(value)
    }

    fun addAll(values: Iterable<TValue>) {
        for (v in values) {
            this.add(v)
        }
    }
}
