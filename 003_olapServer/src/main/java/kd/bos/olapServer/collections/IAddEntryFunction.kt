package kd.bos.olapServer.collections

/**
 * Appends a map entry for key, linked to next in its bucket chain, and returns the entry's index.
 */
interface IAddEntryFunction<TKey> {
    fun invoke(key: TKey, hashcode: Int, next: Int): Int
}
