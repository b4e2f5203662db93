/*
 * Dimension key backed by an int array that also acts as a one-element iterator over itself: the
 * first next() returns true, later calls return false, and current is always this key.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class TargetKey(private val cube: Cube, private val data: IntArray) : DimensionKeysBase(cube), IReferenceIterator<TargetKey> {
    private var canIterate = true

    override val current: TargetKey
        get() = this

    override fun next(): Boolean {
        return if (canIterate) {
            canIterate = false
            true
        } else {
            false
        }
    }

    override fun get(dimensionIndex: Int): Int {
        return data[dimensionIndex]
    }

    override fun hashCode(): Int {
        return cube.getKeyHashcode(data)
    }

    /**
     * Equal to any dimension keys with the same count and the same member at every position,
     * whatever their class.
     */
    override fun equals(other: Any?): Boolean {
        if (other is IDimensionKeys && other.count == data.count()) {
            return data.indices.none { other[it] != data[it] }
        }
        return false
    }
}
