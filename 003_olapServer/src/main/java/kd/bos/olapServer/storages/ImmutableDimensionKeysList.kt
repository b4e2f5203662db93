/*
 * Read-only columnar view of dimension keys, with one int list per dimension and every list
 * indexed by row. get returns a light row view that reads the columns on demand, and row equality
 * goes through isValueAtIndex. count is the first column's size, or 0 when there are no
 * dimensions.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

open class ImmutableDimensionKeysList<T: IImmutableListInt>(
    private val cube: Cube,
    protected val dimensions: Array<T>
): IImmutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, Closeable {

    /**
     * Computed once, so each comparison asks the columns themselves only when all of them support
     * it, and otherwise reads values directly.
     */
    private val isIListEqualExFlg = dimensions.all { it is IListEqualEx<*> }

    override fun get(index: Int): IDimensionKeys
            = SimpleDimensionKeys(index)

    private inner class SimpleDimensionKeys(private val index: Int)
        : DimensionKeysBase(cube) {

        override fun get(dimensionIndex: Int): Int
                = dimensions[dimensionIndex][index]

        override fun equals(other: IDimensionKeys): Boolean
                = other.count == count
                && this@ImmutableDimensionKeysList.isValueAtIndex(index, other)
    }

    override val count: Int
        get() = if(dimensions.isEmpty()) 0 else dimensions[0].count


    override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {
        if(isIListEqualExFlg) {
            for (i in dimensions.indices) {
                val dimensionList = dimensions[i]
                if(!(dimensionList as IListEqualEx<Int>).isValueAtIndex(index, value.get(i)))
                    return false
            }
        } else {
            for (i in dimensions.indices) {
                if(dimensions[i][index] != value.get(i))
                    return false
            }
        }

        return true
    }

    /**
     * Only columns that are Closeable are closed.
     */
    override fun close() {
        dimensions.forEach {
            if(it is Closeable)
                it.close()
        }
    }
}
