package kd.bos.olapServer.collections

/**
 * Extends the list with in-place overwrite by index.
 */
interface IMutableCanSetList<E> : IMutableList<E> {
    operator fun set(index: Int, value: E)
}
