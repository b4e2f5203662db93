/*
 * Enumerates every dimension-key combination a computing unit writes to. Dimensions the unit
 * targets stay fixed, and the others range over the filter's members or, when there is no filter,
 * over all members or only stored ones. The init block sets up an IntArraySequenceBuilder for each
 * dimension, then next advances the built sequence and current exposes the key array.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.MemberStorageTypes

/**
 * Returns all the keys on the rewrite row. By rewriting the DimensionFilterCollection of the unit, the DimensionFilterCollection of cube is sent.
 */
class OverrideDataCollection(
    cube: Cube,
    filter: DimensionFilterCollection,
    includeDynamicMemberWhenNullFilter: Boolean,
    unit: IComputingUnit
) : IReferenceIterator<IntArray> {

    private val dimensionKeys: IntArray
    private val seq: IIterator

    override fun next(): Boolean {
        return seq.next()
    }

    /**
     * Returns the same array instance on every call, the one handed to the builder, so copy it
     * before keeping a key past the next call to next.
     */
    override val current: IntArray get() {
        return dimensionKeys
    }

    init {
        val dims = cube.dimensions
        dimensionKeys = IntArray(dims.count)
        val builder = IntArraySequenceBuilder(dimensionKeys)
        for (k in 0 until dims.count) {
            val dim = dims[k]
            val targetValue = unit.target[k]
            // A target value of -1 or lower means the unit leaves this dimension open.
            if (targetValue > -1) {
                builder.setFixedValue(k, targetValue)
            } else {
                filter[dim]?.let {
                    builder.setArrayValue(k,
                          it.members.map { mem -> mem.position }.toIntArray())
                } ?: let {
                    if (includeDynamicMemberWhenNullFilter)
                        builder.setRangeValue(k, 0, dim.members.count - 1)
                    else
                        builder.setArrayValue(k,
                              dim.members.filter {
                                  it.storageType == MemberStorageTypes.Stored
                              }.map { it.position}.toIntArray())
                        }
            }
        }
        seq = builder.build()
    }
}
