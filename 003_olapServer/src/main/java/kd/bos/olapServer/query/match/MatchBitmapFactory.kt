/*
 * Turns a filter tree into bitmaps over every cell of the cross-product of the dimensions'
 * members. A cell's flat index is mixed-radix, with the last dimension varying fastest.
 * Construction fills dimensionMap and assistArray and computes size. createMatchBitmap recurses
 * through And/Or filters, combining child bitmaps, and setBitmap enumerates a single dimension
 * filter's cells. setBitmap writes into the shared positionArray through positionBuilder, so calls
 * on one instance must not overlap.
 */
package kd.bos.olapServer.query.match

import java.util.BitSet

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter

//1、首先确定当前所要查询的数据在整个分区中的条件成员的比较情况
class MatchBitmapFactory(private val dimensions: IImmutableCollection<Dimension>) {
    constructor(dimensions: Array<Dimension>) : this(ImmutableArray(dimensions))
    //以维度的 position 为下标，值为该维度在 dimensions 中的索引，不存在时为 -1
    private val dimensionMap: IntArray =
            IntArray(
                    maxPosition()
            ) { -1 }

    //每个维度的权重：其后所有维度成员数的乘积
    private val assistArray = IntArray(dimensions.count)

    /**
     * Returns highest position plus one so every position has a slot; with no dimensions the map
     * is empty.
     */
    private fun maxPosition(): Int {
        var result = -1
        dimensions.forEach { result = Math.max(result, it.position) }
        return result + 1
    }

    private fun init(): Int {
        var result = 1L
        // Walks from the last dimension so each stride is the product of later member counts:
        // counts 2,3,4 give assistArray [12,4,1] and size 24.
        for (i in dimensions.count - 1 downTo 0) {
            dimensionMap[dimensions[i].position] = i
            // 后面各维度成员数的乘积
            assistArray[i] = result.toInt()

            result *= dimensions[i].members.count

        }
        // The product is kept in a Long and must fit an Int because BitSet indexes are Int.
        require(result in 0..Int.MAX_VALUE) { "超出范围" }


        return result.toInt()
    }

    /**
     * Declared after dimensionMap and assistArray because init writes into them and Kotlin runs
     * initializers in order.
     */
    val size: Int = init()

    private val positionArray = IntArray(dimensions.count)
    private val positionBuilder = IntArraySequenceBuilder(positionArray)

    /**
     * filter 为空的情况下，所有位置都匹配
     * filter 表现为 DimensionFilter 的情况下，成员的所在索引值为 true，其他为false；
     * 维度不在当前集合中时视为全部匹配
     * filter 表现为 AndFilter 的情况下，处理方式为其深层结构以 and 的方式进行逻辑组合
     * filter 表现为 OrFilter 的情况下，处理方式为其深层结果以 or 的方式进行逻辑组合
     */
    fun createMatchBitmap(filter: Filter?): FilterBitmapNode {
        return when (filter) {
            null -> PartitionFilterBitmapNode(AbstractMatchBitmap.FullBitmap)
            is DimensionFilter -> {
                val index = getDimensionIndex(filter.dimension)

                // A dimension outside this factory restricts nothing here, so it matches fully but
                // keeps its filter on the node.
                if (index == -1) {
                    DimensionFilterBitmapNode(AbstractMatchBitmap.FullBitmap, filter)
                } else {
                    PartitionFilterBitmapNode(
                        if (filter.members.isEmpty()) {
                            AbstractMatchBitmap.EmptyBitmap
                        } else {
                            val bitMap = BitSet(size)
                            setBitmap(index, filter, bitMap)
                            AbstractMatchBitmap.create(bitMap)
                        })
                }
            }
            is AndFilter -> {
                // FullBitmap is the identity for and, so an And with no children matches
                // everything; each child node is kept for the tree.
                var result: AbstractMatchBitmap = AbstractMatchBitmap.FullBitmap
                val childNodes = ArrayList<FilterBitmapNode>(filter.size)
                filter.children.forEach {
                    val node = createMatchBitmap(it)
                    childNodes.add(node)
                    result = result.and(node.bitmap)
                }
                AndFilterBitmapNode(result).apply { children.addAll(childNodes) }
            }
            is OrFilter -> {
                // EmptyBitmap is the identity for or, but an Or without children starts full so it
                // matches everything.
                var result: AbstractMatchBitmap = if (filter.hasChildren)
                    AbstractMatchBitmap.EmptyBitmap
                else
                    AbstractMatchBitmap.FullBitmap
                val childNodes = ArrayList<FilterBitmapNode>(filter.size)
                filter.children.forEach {
                    val node = createMatchBitmap(it)
                    childNodes.add(node)
                    result = result.or(node.bitmap)
                }
                OrFilterBitmapNode(result).apply { children.addAll(childNodes) }
            }
            else ->
                throw NotSupportedException("错误的条件:$filter")
        }
    }

    private fun getDimensionIndex(dimension: Dimension): Int {
        // Positions past the map belong to no dimension in this factory.
        if (dimension.position >= dimensionMap.size) {
            return -1
        }
        return dimensionMap[dimension.position]
    }


    private fun setBitmap(index: Int, filter: DimensionFilter, bitMap: BitSet) {
        // Every other dimension takes its whole range 0..count-1, so all cells sharing the
        // filtered members are enumerated.
        for (i in 0 until dimensions.count) {
            if (i != index) {
                positionBuilder.setRangeValue(
                    i,
                    0,
                    dimensions[i].members.count - 1
                )
            }
        }
        if (filter.members.isNotEmpty()) {
            // One member uses a fixed value; several use an array of their positions.
            if (filter.members.size == 1) {
                positionBuilder.setFixedValue(index, filter.members.first().position)
            } else {
                val value = IntArray(filter.members.size)
                for ((i, item) in filter.members.withIndex()) {
                    value[i] = item.position
                }
                positionBuilder.setArrayValue(index, value)
            }
        }

        val positionItr = positionBuilder.build()


        // Each combination becomes a flat index: with strides [12,4,1], positions (1,2,3) give
        // 12+8+3 = 23.
        while (positionItr.next()) {
            var position = 0
            for (i in 0 until dimensions.count) {
                position += positionArray[i] * assistArray[i]
            }
            bitMap[position] = true
        }
    }

    /**
     * key is indexed by each dimension's position, not its index here, so it must be at least as
     * long as the highest position plus one.
     */
    fun setKey(position: Int, key: IntArray) {
        var position = position
        for (i in dimensions.count - 1 downTo 0) {
            key[dimensions[i].position] = position / assistArray[i]
            position -= (key[dimensions[i].position]) * assistArray[i]
        }
    }
}
