/*
 * Maps a run of indexes [start, end) of equal-sized elements to byte offsets counted from
 * position.
 */
package kd.bos.olapServer.dataEntities

open class DynamicSizeRange internal constructor(val start: Int, length: Int, val elementByteSize: Int, val position: Long) {
    init {
        require(start >= 0)
        require(length > 0)
        require(elementByteSize > 0)
        require(position >= 0)
    }

    val length: Int
        get() = (end - start)

    /**
     * A length of Int.MAX_VALUE, or a start plus length that overflows, clamps end to
     * Int.MAX_VALUE and marks an open-ended range.
     */
    val end = if (length == Int.MAX_VALUE || start + length < 0) Int.MAX_VALUE else start + length

    fun include(index: Int): Boolean {
        return start <= index && end > index
    }

    fun getElementPosition(index: Int): Long {
        val pos = position + (index - start).toLong() * elementByteSize
        return pos
    }
}
