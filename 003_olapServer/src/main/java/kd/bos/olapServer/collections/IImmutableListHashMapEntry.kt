package kd.bos.olapServer.collections

/**
 * The entries of a hash map: each holds the key's hash code and the index of the next entry in its
 * bucket chain (negative ends the chain).
 */
interface IImmutableListHashMapEntry {
    fun getEntryHashcode(index: Int): Int

    fun getEntryNext(index: Int): Int

    val count: Int
}
