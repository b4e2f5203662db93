/*
 * Appendable columnar list of dimension keys with one int list per dimension. add appends each key
 * component to its column, and that column's index becomes the row index; force flushes columns
 * that are data containers.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class DimensionKeysList(
    cube: Cube,
    dimensions: Array<IMutableListInt>
): ImmutableDimensionKeysList<IMutableListInt>(cube, dimensions), IMutableList<IDimensionKeys>, IDataContainer {

    override fun add(value: IDimensionKeys): Int {
        var addIndex = -1
        for(i in dimensions.indices) {
            val addIndex2 = dimensions[i].add(value.get(i))
            require(addIndex2 >= 0)
            // The first column fixes the index; columns returning 7, 7 and then 8 fail the check
            // on the third.
            if(addIndex < 0)
                addIndex = addIndex2
            else
                require(addIndex == addIndex2)
        }
        return addIndex
    }

    override fun force() {
        dimensions.forEach {
            if(it is IDataContainer)
                it.force()
        }
    }
}
