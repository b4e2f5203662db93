/*
 * Compares dimension key tuples only on the dimension positions that a filter does not pin to a
 * single member, so that keys differing only in pinned dimensions count as equal. buildFromFilter
 * indexes the filters by dimension position, then walks every dimension: a pinned dimension
 * becomes a fixed member in the serializer builder, and any other dimension is both compared and
 * serialized. createTargetKeyEqualityComparer then picks the comparer from how many positions were
 * kept. Equality and hashing read the same positions, so keys that compare equal also hash
 * equally.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.query.models.DimensionFilter

/**
 * The positions must be non-empty; when every dimension is pinned, the factory passes position 0
 * instead of an empty array.
 */
internal class TargetKeyEqualityComparer(private val dimensionIndexes: IntArray, val serializers: Array<ZipIntSerializer>) : IEqualityComparer<IDimensionKeys> {
    init {
        require(dimensionIndexes.isNotEmpty())
    }

    var converter: ILongConverter<IntArray>? = null

    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        for (i in dimensionIndexes) {
            if (x[i] != y[i]) {
                return false
            }
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Int {
        var result = 1
        for (i in dimensionIndexes) {
            val memberId = obj[i]
            // The hash is a polynomial over the member ids in index order, and Int overflow simply
            // wraps. For indexes [1, 3] with obj[1] = 2, the first step gives 4999559 * 1 + 2 =
            // 4999561, and the same multiply-and-add is then applied with obj[3].
            result = 4999559 * result + memberId
        }
        return result
    }

    companion object {
        fun buildFromFilter(cube: Cube, filter: List<DimensionFilterItem>): IEqualityComparer<IDimensionKeys> {
            return buildFromFilter(cube.dimensions, DimensionFilterCollection.from(cube.dimensions, filter))
        }

        fun buildFromFilter(dimensions: DimensionCollection, filter: DimensionFilterCollection): IEqualityComparer<IDimensionKeys> {
            // The array is indexed by dimension position. If two filters name the same dimension,
            // the later one overwrites the earlier.
            val filterDict = arrayOfNulls<DimensionFilter>(dimensions.count)
            filter.forEach {
                filterDict[it.dimension.position] = it
            }
            val serBuilder = ZipIntArraySerializerBuilder()
            val dimensionIndexes = ArrayList<Int>()
            dimensions.forEach {
                val filterItem = filterDict[it.position]
                // Only a filter that yields exactly one member removes its dimension from
                // comparison; a missing filter or a multi-member filter keeps it.
                val onlyOne = filterItem?.onlyOneMember()
                if (onlyOne != null) {
                    serBuilder.addFixedMember(onlyOne)
                } else {
                    dimensionIndexes.add(it.position)
                    serBuilder.add(it)
                }
            }
            return createTargetKeyEqualityComparer(dimensions.count, serBuilder, dimensionIndexes)
        }

        internal fun createTargetKeyEqualityComparer(dimensionCount: Int, serBuilder: ZipIntArraySerializerBuilder, dimensionIndexes: List<Int>): IEqualityComparer<IDimensionKeys> {
            val serializers = serBuilder.build()
            // With no compared positions, only position 0 is checked.
            return if (dimensionIndexes.isEmpty()) {
                TargetKeyEqualityComparer(intArrayOf(0), serializers)
            } else if (dimensionIndexes.size == dimensionCount) {
                AllDimensionEqualityComparer
            } else {
                TargetKeyEqualityComparer(dimensionIndexes.toIntArray(), serializers)
            }
        }
    }

    private object AllDimensionEqualityComparer : IEqualityComparer<IDimensionKeys> {
        override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
            val size = x.count
            // Unlike the subset comparer, this one first requires both keys to have the same
            // count.
            if (y.count != size) return false
            for (i in 0 until size) {
                if (x[i] != y[i]) {
                    return false
                }
            }
            return true
        }

        override fun getHashCode(obj: IDimensionKeys): Int {
            var result = 1
            for (i in 0 until obj.count) {
                val memberId = obj[i]
                result = 4999559 * result + memberId
            }
            return result
        }
    }
}
