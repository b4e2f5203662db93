/*
 * Reports the current cube's partition dimensions as a comma-separated list under partition. It
 * needs a cube workspace and throws a null-pointer exception when there is none.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class PartitionFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getPartition"

    override val description: String
        get() = Res.partitionFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        if (cubeWorkspace == null)
            throw Res.getNullPointerException(Res.partitionFunctionExecutorException_1)
        val propertyBag = PropertyBag()
        val cube = cubeWorkspace.metadata
        // A cube without partitioning returns an empty bag, so partition is absent rather than an
        // empty string.
        if (cube.enabledPartition) {
            val dimensions = cubeWorkspace.metadata.partition.partitionDimensions
            // For example, partition dimensions Year and Entity give Year,Entity.
            val dimensionNames = Array(dimensions.count) { dimensions[it].name }
            propertyBag["partition"] = dimensionNames.joinToString(",")
        }
        return propertyBag
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(this.name, this.description, false, true)
            .addResult(FunctionInfo.ResultItem("partition", null, FunctionInfo.TypeString))
}
