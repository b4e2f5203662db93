/*
 * Rebuilds a cube workspace from a source and changes only its partition setting. An empty
 * dimension list removes partitioning, and otherwise the given dimension names become the
 * partition dimensions.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.metadata.builds.PartitionBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class RepairPartitionCubeWorkspaceRebuilder
	(olapWorkspace: OlapWorkspace, source: CubeWorkspace, private val partitionDimensions: List<String>) : CubeWorkspaceRebuilder(olapWorkspace, source) {

	override fun reBuildMetadata(builder: CubeBuilder) {
		builder.partition =
			if (partitionDimensions.isEmpty()) null
			else DimensionPartitionBuilder().apply {  dimensions = partitionDimensions.toTypedArray() }
	}

}
