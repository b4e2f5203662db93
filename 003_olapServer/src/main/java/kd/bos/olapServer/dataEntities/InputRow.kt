/*
 * A reusable input row keyed by the cube's dimensions and measures. Setters write member positions
 * into an int array and measure values into an object array, by name, by metadata object or by
 * index. The keys and values views wrap these same arrays, so later setter calls change what they
 * report.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member

/**
 * A mutable, reusable row. reset() puts every key back to -1 and every measure back to
 * undefined.
 */
class InputRow(private val cube: Cube) : IInputRow {

    private val keysObj: DimensionKeys = DimensionKeys(IntArray(cube.dimensions.count) { -1 }, cube)
    private val valuesObj: MeasureValues = MeasureValues(Array<Any?>(cube.measures.count) { _ -> undefined })

    override fun setDimensionValue(dimensionName: String, memberName: String) {
        val dim = cube.dimensions[dimensionName]
        val member = dim.members[memberName]
        // An unknown member name throws in the lookup above.
        setDimensionValue(dim, member)
    }

    fun setDimensionValue(dimension: Dimension, member: Member) {
        keysObj.keys[dimension.position] = member.position
    }

    /**
     * Writes the index without a range check; verify catches only negative keys.
     */
    override fun setDimensionValue(dimensionIndex: Int, memberIndex: Int) {
        keysObj.keys[dimensionIndex] = memberIndex
    }

    override fun setMeasureValue(measureName: String, value: Any?) {
        val measure = cube.measures[measureName]
        setMeasureValue(measure, value)
    }

    fun setMeasureValue(measure: Measure, value: Any?) {
        valuesObj.values[measure.position] = value
    }

    fun setMeasureValue(measureIndex: Int, value: Any?) {
        valuesObj.values[measureIndex] = value
    }

    fun reset() {
        keysObj.reset()
        valuesObj.reset()
    }

    override val keys: IDimensionKeys
        get() = keysObj

    override val values: IMeasureValues
        get() = valuesObj

    override fun getDimensionName(dimensionIndex: Int): String {
        return cube.dimensions[dimensionIndex].name
    }

    /**
     * Needs the key to be set, because an unset key holds -1.
     */
    override fun getMemberName(dimensionIndex: Int): String {
        return cube.dimensions[dimensionIndex].members[keysObj.keys[dimensionIndex]].name
    }

    override fun getMeasureName(measureIndex: Int): String {
        return cube.measures[measureIndex].name
    }

    /**
     * Equality compares positions one by one, while the hash is delegated to the cube's
     * getKeyHashcode on the raw array.
     */
    private class DimensionKeys(internal val keys: IntArray, private val cube: Cube) : IDimensionKeys {
        override val count: Int
            get() = keys.size

        override fun get(dimensionIndex: Int): Int {
            return keys[dimensionIndex]
        }

        fun reset() {
            keys.fill(-1)
        }

        override fun equals(other: Any?): Boolean {
            // Accepts any IDimensionKeys of the same count, so this row's keys can equal other key
            // implementations.
            return (other is IDimensionKeys && (other.count == keys.size) && (0 until keys.size).none { other[it] != keys[it] })
        }

        override fun hashCode(): Int {
            return cube.getKeyHashcode(keys)
        }

    }

    internal class MeasureValues(internal val values: Array<Any?>) : IMeasureValues {
        override val count: Int
            get() = values.size

        override fun get(measureIndex: Int): Any? {
            return values[measureIndex]
        }

        fun reset() {
            // Refills with undefined so that a value left from the previous row is not carried
            // over.
            values.fill(undefined)
        }


        override fun toString(): String {
            return values.contentToString()
        }
    }

    override fun toString(): String {

        val sb = StringBuilder()
        for (dim in cube.dimensions) {
            val p = keysObj[dim.position]
            val mems = dim.members
            var mem = "<Error>"
            // An unset key (-1) prints as <Error>.
            if (0 <= p && mems.count > p)
                mem = mems[p].name

            sb.append("${if (dim.position > 0) ", " else ""}${dim.name}=$mem")
        }

        for (m in cube.measures) {
            // Null measures print as null, and unset ones print whatever undefined renders as.
            sb.append(", ${m.name}=${valuesObj[m.position]?.toString() ?: "null"}")
        }

        return sb.toString()
    }
}
