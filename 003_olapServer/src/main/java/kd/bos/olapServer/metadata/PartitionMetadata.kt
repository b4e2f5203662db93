/*
 * Maps a cube cell to a partition number by treating the partition dimensions as digits of a
 * mixed-radix number, where each digit is the cell's key on that dimension. The base constructor
 * rejects an empty dimension array. Each subclass's init then calls createDimGroupBasePosArray
 * once, which checks that the dimensions sit at consecutive positions and computes the place
 * weights. create picks a subclass unrolled for one, two or three dimensions, or a looping one for
 * more. allPartitionItems lists every member combination as a PartitionItem whose key joins member
 * names with '&'.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res

abstract class PartitionMetadata(xId: Int, private val partitionDims: Array<Dimension>) : AbstractMetadata(
    xId
), ICubePartitionMetadata {

    private val _partitionDimensions: ImmutableArray<Dimension>

    /**
     * Position of the first partition dimension in the cube; the others must follow at the next
     * positions, so keys are read from here onward.
     */
    protected val startDimensionPos: Int
        get() = partitionDims[0].position

    override val partitionDimensions: IImmutableCollection<Dimension>
        get() = _partitionDimensions

    init {
        require(partitionDims.isNotEmpty())
        _partitionDimensions = ImmutableArray(partitionDims)
    }

    /**
     * Validates the dimensions and returns the weight of each digit except the last, which has
     * weight 1: entry i is the product of the member counts of the dimensions after i. With counts
     * [3, 4, 5] the result is [20, 5], so positions run from 0 to 59.
     */
    protected fun createDimGroupBasePosArray(): IntArray {
        val dimsMemberCount = IntArray(partitionDims.size)
        var partitionCount = 1L
        partitionDims.forEachIndexed { index, currentDim ->
            if (startDimensionPos + index - 1 == currentDim.position) {
                throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, "partition.dimensions", currentDim.name)
            }
            require(startDimensionPos + index == currentDim.position)

            val memberCount = currentDim.memberCount
            require(memberCount > 0)

            // Counted as Long so the product cannot overflow before the range check.
            partitionCount *= memberCount.toLong()
            dimsMemberCount[index] = memberCount
        }
        // The total partition count must stay within this range; every weight is a suffix of this
        // product, so the Int weights computed below also fit.
        if (partitionCount !in 0..0xFF_FFFFL) {
            throw Res.getNotSupportedException(Res.CubeException_1, partitionCount)
        }

        val result = IntArray(partitionDims.size - 1)
        (0 until partitionDims.size - 1).forEach { i ->
            result[i] = calcProductSum(dimsMemberCount, i + 1)
        }
        return result
    }

    /**
     * Multiplies the entries from startPos to the end; startPos must be a valid index.
     */
    private fun calcProductSum(sourceArray: IntArray, startPos: Int): Int {
        var result = sourceArray[startPos]
        for (i in startPos + 1 until sourceArray.size) {
            result *= sourceArray[i]
        }
        return result
    }

    abstract override fun getPartitionPosition(keys: IDimensionKeys): Int

    /**
     * Builds a new list of every member combination on each read. The sequence iterator writes the
     * current member index for each dimension into the shared item array, so item is read right
     * after every next(). Positions number the combinations in the order the iterator yields them.
     */
    override val allPartitionItems: List<IPartitionItem>
        get() {
            require(partitionDims.isNotEmpty())

            val result = ArrayList<IPartitionItem>()
            val item = Array<Int>(partitionDims.size, { -1 }).toIntArray()
            val itemBuilder = IntArraySequenceBuilder(item)
            val itemName = StringBuilder()
            for (i in partitionDims.indices) {
                itemBuilder.setRangeValue(i, 0, partitionDims[i].members.count - 1)
            }

            val itemItr = itemBuilder.build()
            var position = 0
            while (itemItr.next()) {
                val fixMembers = Array(partitionDims.size, { i -> partitionDims[i].members[item[i]] })
                itemName.append(fixMembers[0].name)
                for (i in 1 until fixMembers.size) {
                    // '&' separates member names, so members [North, Cash] give the key
                    // North&Cash.
                    itemName.append('&' + fixMembers[i].name)
                }
                result.add(PartitionItem(position, itemName.toString(), startDimensionPos, fixMembers))
                // Cleared so the same builder serves the next key.
                itemName.setLength(0)
                ++position
            }
            return result
        }

    private class SinglePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {

        private val aPos: Int

        init {
            // Called only to validate the dimension; with one dimension the weight array is empty
            // and the position is that dimension's key itself.
            createDimGroupBasePosArray()
            aPos = startDimensionPos
        }

        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            return keys[aPos]
        }
    }

    private class TwoPartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {

        private val groupBase: Int
        private val aPos: Int
        private val bPos: Int

        init {
            val dimGroupBasePos = createDimGroupBasePosArray()
            this.groupBase = dimGroupBasePos[0]
            this.aPos = startDimensionPos
            this.bPos = this.aPos + 1
        }

        /**
         * With counts [3, 4], groupBase is 4, so keys a=2 and b=1 give partition 9.
         */
        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            return groupBase * keys[aPos] + keys[bPos]
        }
    }

    private class ThreePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {

        private val firstGroupBase: Int
        private val aPos: Int
        private val secondGroupBase: Int
        private val bPos: Int
        private val cPos: Int

        init {
            val dimGroupBasePos = createDimGroupBasePosArray()
            this.firstGroupBase = dimGroupBasePos[0]
            this.aPos = startDimensionPos
            this.secondGroupBase = dimGroupBasePos[1]
            this.bPos = this.aPos + 1
            this.cPos = this.aPos + 2
        }

        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            // Same layout with two weights; counts [3, 4, 5] and keys 1, 2, 3 give 20 + 10 + 3 =
            // 33.
            return firstGroupBase * keys[aPos] + secondGroupBase * keys[bPos] + keys[cPos]
        }
    }

    private class MultiplePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {

        private val _dimGroupBasePos: IntArray
        private val _startDimensionPos: Int

        init {
            _dimGroupBasePos = createDimGroupBasePosArray()
            _startDimensionPos = startDimensionPos
        }

        /**
         * General form: adds each weight times the matching key, then adds the last dimension's
         * key with weight 1.
         */
        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            var resultPos = 0
            val dimGroupBasePos = _dimGroupBasePos
            val startPos = _startDimensionPos
            for (i in dimGroupBasePos.indices) {
                resultPos += dimGroupBasePos[i] * keys[i + startPos]
            }
            resultPos += keys[startPos + dimGroupBasePos.size]
            return resultPos
        }
    }

    companion object {
        /**
         * An empty array falls to the else branch, whose base constructor rejects it with
         * IllegalArgumentException.
         */
        fun create(xId: Int, partitionDims: Array<Dimension>): ICubePartitionMetadata {
            when (partitionDims.size) {
                1 -> return SinglePartitionMetadata(xId, partitionDims)
                2 -> return TwoPartitionMetadata(xId, partitionDims)
                3 -> return ThreePartitionMetadata(xId, partitionDims)
                else -> return MultiplePartitionMetadata(xId, partitionDims)
            }
        }
    }
}
