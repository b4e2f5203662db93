package kd.bos.olapServer.collections

interface IMutableArrayInt : IImmutableArrayInt {
    operator fun set(index: Int, value: Int)

    fun resize(newSize: Int)

    /**
     * Sets every element up to length to value.
     */
    fun fill(value: Int)
}
