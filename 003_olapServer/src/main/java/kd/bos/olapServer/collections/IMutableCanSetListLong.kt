package kd.bos.olapServer.collections

/**
 * Extends the long list with in-place overwrite by index.
 */
interface IMutableCanSetListLong : IMutableListLong {
    operator fun set(index: Int, value: Long)
}
