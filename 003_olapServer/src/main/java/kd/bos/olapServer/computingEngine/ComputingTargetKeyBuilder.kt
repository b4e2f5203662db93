/*
 * Expands one base row key into every target key a computation writes, given the override data of
 * the left side and of a factor. The constructor fixes, per dimension, the member positions a
 * write may range over. buildTargetKey then picks a candidate list per dimension, and
 * TargetKeyIterator walks the combinations of those lists as keys.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.tools.Res

class ComputingTargetKeyBuilder(private val cube: Cube, filter: DimensionFilterCollection) {

    private val dimensions = cube.dimensions
    /**
     * Per dimension position, this holds the filter's member positions if the filter names that
     * dimension, otherwise every member of the dimension.
     */
    private val membersPosition = Array(dimensions.count) { IntArray(0) }

    init {
        val hasDimension = BooleanArray(dimensions.count)
        for (fItem in filter) {
            val index = fItem.dimension.position
            hasDimension[index] = true
            membersPosition[index] = fItem.members.map { it.position }.toIntArray()
        }
        for (i in 0 until dimensions.count) {
            if (!hasDimension[i]) {
                membersPosition[i] = dimensions[i].members.map { it.position }.toIntArray()
            }
        }
    }

    /**
     * Example with three dimensions, left [-1,5,-1] and factor [-1,2,7]: candidates become
     * [[baseRowKey[0]], [5], membersPosition[2]]. A fixed left slot paired with an open factor
     * slot is rejected with an exception.
     */
    fun buildTargetKey(baseRowKey: IDimensionKeys, left: OverrideData, factor: OverrideData): IReferenceIterator<IDimensionKeys> {
        require(left.count == factor.count)
        val count = left.count
        val candidates = Array(count) { emptyIntArray }
        // -1 marks a dimension that the override data leaves open
        for (i in 0 until count) {
            if (left[i] == -1) {
                if (factor[i] == -1) {
                    candidates[i] = intArrayOf(baseRowKey[i])
                } else {
                    candidates[i] = membersPosition[i]
                }
            } else {
                if (factor[i] == -1) {
                    throw Res.getNotSupportedException(Res.ComputingTargetKeyBuilderException_1)
                } else {
                    candidates[i] = intArrayOf(left[i])
                }
            }
        }
        return TargetKeyIterator(cube, candidates)
    }

    private class TargetKeyIterator(private val cube: Cube, data: Array<IntArray>) : IReferenceIterator<IDimensionKeys> {

        private val coreItr: IIterator
        private val elem: IntArray = IntArray(data.size)

        init {
            val itrBuilder = IntArraySequenceBuilder(elem)
            for ((index, value) in data.withIndex()) {
                itrBuilder.setArrayValue(index, value)
            }
            coreItr = itrBuilder.build()
        }

        override val current: IDimensionKeys get() {
            // Copied because elem is the buffer handed to the sequence builder, so a returned key
            // keeps its values after later next calls.
            return TargetKey(cube, elem.copyOf())
        }

        override fun next(): Boolean {
            return coreItr.next()
        }
    }

    companion object {
        private val emptyIntArray = IntArray(0)
    }
}
