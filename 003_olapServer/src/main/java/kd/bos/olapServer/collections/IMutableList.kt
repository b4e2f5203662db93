package kd.bos.olapServer.collections

interface IMutableList<E> : IImmutableList<E> {
    /**
     * Appends the value and returns its index.
     */
    fun add(value: E): Int
}
