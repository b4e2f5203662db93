/*
 * Shows a list of stored fixed numbers as a list of member positions. realList supplies the
 * numbers, and every read passes them through map.getPositionByFixedNumber. count and toString
 * come straight from realList. close closes whichever of the two parts is Closeable. clone needs
 * both parts to be ICloneable and wraps the two clones.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException

// realList holds fixed numbers; this list returns the matching positions.
open class ImmutablePosition2NumberList(
    private val realList: IImmutableListInt,
    private val map: IImmutableFixedNumberMap)
    : IImmutableListInt, Closeable, ICloneable<ImmutablePosition2NumberList> {

    override fun get(index: Int): Int {
        return map.getPositionByFixedNumber(realList[index])
    }

    /**
     * Fills result with the raw fixed numbers first, then rewrites each slot in place with its
     * position, so result must hold at least end - start + 1 entries.
     */
    override fun batchGet(start: Int, end: Int, result: IntArray){
        realList.batchGet(start, end, result)

        for (i in 0..end - start){
            result[i] = map.getPositionByFixedNumber(result[i])
        }
    }

    override val count: Int get() = realList.count

    override fun toString(): String {
        return realList.toString()
    }

    override fun close() {
        (realList as? Closeable)?.close()
        (map as? Closeable)?.close()
    }

    override fun clone(): ImmutablePosition2NumberList {
        val cloneable = (realList as? ICloneable<*>) ?: throw NotSupportedException("$realList not support ICloneable.")
        val clonedList = (cloneable.clone() as? IImmutableListInt) ?: throw NotSupportedException("$realList clone() not override.")

        val mapCloneable = (map as? ICloneable<*>) ?: throw NotSupportedException("$map not support ICloneable.")
        val clonedMap = (mapCloneable.clone() as? IImmutableFixedNumberMap) ?: throw NotSupportedException("$map clone() not override.")
        return ImmutablePosition2NumberList(clonedList, clonedMap)
    }
}
