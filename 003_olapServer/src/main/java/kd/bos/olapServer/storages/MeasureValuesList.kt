/*
 * Stores rows of measure values column by column, with one list per measure, so a row index points
 * to the same position in every column. add appends one value to each column and checks that all
 * columns report the same row index. set writes only the non-undefined values in place. Row reads
 * return a lazy view that reads through to the columns. force and close are passed on to each
 * column that implements IDataContainer or Closeable.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.tools.Res

public class MeasureValuesList(
        public val measures: Array<IMutableCanSetList<Any?>>
) : IMutableCanSetList<IMeasureValues>, IDataContainer {

    /**
     * The index from the first column becomes the result, and any later column that returns a
     * different index causes an exception. With no columns, the require only passes for an empty
     * value, and -1 is returned.
     */
    override public fun add(value: IMeasureValues): Int {
        require(value.count == measures.size)
        var index = -1
        for ((i, measure) in measures.withIndex()) {
            val index2 = measure.add(value[i])
            if(index == -1) {
                index = index2
            }
            else if(index != index2) {
                throw Res.getRuntimeException(Res.MeasureValuesListException_1, i, index, index2)
            }
        }
        return index
    }

    override fun set(index: Int, value: IMeasureValues) {
        require(value.count == measures.size)
        for ((i, measure) in measures.withIndex()) {
            val item = value.get(i)
            // undefined marks a measure that must keep its current value
            if (item !== undefined) {
                measure[index] = item
            }
        }
    }

    /**
     * No values are copied, so the returned view shows any later set on this row.
     */
    override fun get(index: Int): IMeasureValues {
        return LazyMeasureValues(index, measures)
    }

    public operator fun get(index: Int, measureIndex: Int): Any? {
        // count comes from the first column, so this range check relies on all columns having the
        // same length.
        require(index in 0 until count)
        require(measureIndex in measures.indices)
        return measures[measureIndex][index]
    }

    override val count: Int
        get() = if(measures.isEmpty()) 0 else measures[0].count

    override fun force() {
        measures.forEach { (it as? IDataContainer)?.force() }
    }

    override fun close() {
        measures.forEach { (it as? Closeable)?.close() }
    }

    /**
     * A read-only view of one row that keeps only the row index and the shared column array.
     */
    private class LazyMeasureValues(
            val index:Int,
            val measures: Array<IMutableCanSetList<Any?>>
            ) : IMeasureValues {
        override val count: Int
            get() = measures.size

        override fun get(measureIndex: Int): Any? {
            return measures[measureIndex][index]
        }

        /**
         * A row holding 1 and 2 prints as "[1,2]", and no columns print as "[]".
         */
        override fun toString(): String {
            val result = StringBuilder("[")
            if (measures.isNotEmpty()) {
                result.append(measures[0][index])
            }

            for (i in 1 until measures.size)
            {
                result
                        .append(',')
                        .append(
                                measures[i][index]
                        )
            }
            result.append("]")
            return result.toString()
        }

    }
}
