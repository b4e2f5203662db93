/*
 * Rebuilds a cube workspace after a dimension is removed. reBuildMetadata strips the dimension
 * from the cube builder, from the partition layout when it was a partition dimension, and from the
 * aggregation shield rules. createAddOrUpdateStrategy supplies a strategy that, when a key already
 * holds values, adds the new measures to them one by one rather than replacing them. MeasureValues
 * is the fixed-size holder that strategy fills.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.olap.fel.common.OperateUtils

internal class DropDimensionCubeWorkspaceRebuilder(
        olapWorkspace: OlapWorkspace,
        source: CubeWorkspace,
        private val dropDimension: Dimension,
        private val isPartitionDimension: Boolean)
    : CubeWorkspaceRebuilder(olapWorkspace, source) {


    override fun reBuildMetadata(builder: CubeBuilder) {
        builder.dimensions.remove(dropDimension.name)
        if (isPartitionDimension) {
            // A partition dimension is handled only under dimension-based partitioning; any other
            // partition builder makes the drop fail with NotSupportedException.
            val partitionBuilder = builder.partition as? DimensionPartitionBuilder
                    ?: throw NotSupportedException()

            val newPartitionDimensions = partitionBuilder.dimensions.filter { it != dropDimension.name }.toTypedArray()

            // For example, partition dimensions [Year, Entity] minus Entity leave [Year]; dropping
            // Year from [Year] leaves none, so the cube becomes unpartitioned.
            if (newPartitionDimensions.isEmpty())
                builder.partition = null
            else
                partitionBuilder.dimensions = newPartitionDimensions
        }

        //同步更新聚合屏蔽
        DimensionMetadataCommand.removeDimensionInAggShieldBuilder(builder.aggShieldRules,dropDimension.name)


    }

    override fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? {
        return DropDimensionAddOrUpdateStrategy()
    }

    private class DropDimensionAddOrUpdateStrategy : IAddOrUpdateStrategy<IMeasureValues> {

        override val supportModifiedValue: Boolean
            get() = true

        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            // Sized from current, so newValue must have at least as many measures.
            val result = MeasureValues(current.count)
            for (m in 0 until result.count) {
                result[m] = OperateUtils.add(current[m], newValue[m])
            }
            return result

        }

    }

    private class MeasureValues(override val count: Int) : IMeasureValues {
        private val values: Array<Any?> = Array(count) { }

        operator fun set(index: Int, value: Any?) {
            require(index in 0 until count)
            values[index] = value
        }

        override fun get(measureIndex: Int): Any? {
            return this.values[measureIndex]
        }
    }
}
