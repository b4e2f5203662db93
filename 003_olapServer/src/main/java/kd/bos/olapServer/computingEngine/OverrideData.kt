package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.tools.Res

/**
 * @brief Describe the regions where the values, of this cube.
 *          Used for overwrite/zero/copy operations.
 *			Currently supports describing one dimension completely && one member of another dimension,
 *			like: {Asset, T008}
 *			or describing more than one dimension fixed members, like: {T105, Amt, J00001, B001}
 */
abstract class OverrideData : IDimensionFilterCollection {

    companion object {

        /**
         * create DimensionKey override data
         * @param dimAndMember one dimension and it's member or {} when count > 1 like:
         *  1. {Asset, T008}
         *  2. {FincentNum.J00001, B001}
         * @return override data
         */
        fun createOverrideData(cube: Cube, dimAndMember: String, mainDimension: Dimension?): OverrideData {
            // Each comma-separated unit is one of three forms. "@M" gives a bare member of
            // mainDimension. "D@M" or "D.M" gives member M of dimension D.
            val dimMembers = dimAndMember.split(",")
            val dims = cube.dimensions
            // -1 marks a dimension as not overridden. Only dimensions named in a unit receive a
            // member position.
            val overrideArray = IntArray(dims.count) { -1 }
            for (unit in dimMembers) {
                val dimOrMember = parseSplitData(unit)

                if (dimOrMember.size == 1) {
                    mainDimension?.let {
                        if (dimMembers.size == 1)
                            // A bare member that is the only unit produces a single-dimension
                            // override on mainDimension instead of a full array.
                            return OverrideSingleData(dims, it.position, it.members[dimOrMember[0]].position)
                        else
                            overrideArray[it.position] = (it.members[dimOrMember[0]].position)
                    } ?: run {
                        // A bare member cannot be resolved without mainDimension.
                        throw Res.getRuntimeException(Res.ComputingScopeException_1, dimOrMember[0])
                    }
                } else if (dimOrMember.size == 2) {
                    val dim = dims[dimOrMember[0]]
                    overrideArray[dim.position] = dim.members[dimOrMember[1]].position
                } else {
                    throw Res.getRuntimeException(Res.OverrideDataException_1, dimOrMember)
                }
            }
            // overrideCount is the number of overridden dimensions. If a dimension is named twice,
            // it keeps the last member and is counted once.
            return OverrideMultiData(dims, overrideArray, overrideArray.count { it != -1 })
        }

        fun parseSplitData(unit: String): List<String> {
            return if (unit.contains("@")) {
                val data = unit.trim().split("@")
                if (data.size > 2)
                    throw Res.getRuntimeException(Res.OverrideDataException_2, unit)
                if (data[0].isEmpty()) {
                    if (data[1].isNotEmpty())
                        arrayListOf(data[1])
                    else
                        throw Res.getRuntimeException(Res.OverrideDataException_2, unit)
                } else {
                    if (data[1].isNotEmpty())
                        data
                    else
                        throw Res.getRuntimeException(Res.OverrideDataException_2, unit)
                }
            } else {
                unit.trim().split(".")
            }
        }
    }

    abstract val dimensions: DimensionCollection

    /**
     * Get total dimensions count
     */
    abstract val count: Int

    /**
     * Get override data count of applied dimensions
     */
    abstract val overrideCount: Int

    /**
     * Get if the specified (dimensionIndex-th) dimension is an overridden dimension.
     * return -1 if hasn't overridden
     * return -2 when overridden filter is empty
     * @param dimensionIndex index of a dimension used in cube etc /Asset/Product
     * @return the overriding member position or -1 or -2
     */
    abstract operator fun get(dimensionIndex: Int): Int

    /**
     * The group lists the indexes of the overridden dimensions.
     */
    abstract fun createOverrideDimensionGroup(): OverrideDimensionGroup

    /**
     * Negative values (-1 not overridden, -2 empty scope) index no member, so they are printed
     * without a name.
     */
    private fun getWithMemberName(index: Int): String {
        val memberPosition = get(index)
        return if (memberPosition >= 0)
            "$memberPosition(${dimensions[index].members[memberPosition].name})"
        else
            "$memberPosition"
    }

    override fun toString(): String {
        val buffer = StringBuilder(count * 3 + 2)
        buffer.append("[")
        if (buffer.isNotEmpty()) {
            buffer.append(getWithMemberName(0))
        }
        for (i in 1 until count) {
            buffer.append(", ")
            buffer.append(getWithMemberName( i))
        }
        buffer.append("]")
        return buffer.toString()
    }
}
