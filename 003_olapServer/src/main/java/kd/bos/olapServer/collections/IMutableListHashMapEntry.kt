package kd.bos.olapServer.collections

interface IMutableListHashMapEntry<TEntry : HashMapEntry> : IImmutableListHashMapEntry, IMutableList<TEntry> {
    /**
     * Relinks the entry at index into another chain, as done when the buckets are rebuilt.
     */
    fun setEntryNext(index: Int, next: Int)
}
