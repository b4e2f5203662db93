package kd.bos.olapServer.collections

/**
 * Extends the boolean list with in-place overwrite by index.
 */
interface IMutableCanSetListBoolean : IMutableListBoolean {
    operator fun set(index: Int, value: Boolean)
}
