package kd.bos.olapServer.collections

interface IMutableSet<T> {
    /**
     * Adds the key if absent; true when it was already present.
     */
    fun getOrPut(key: T): Boolean

    fun contains(key: T): Boolean
}
