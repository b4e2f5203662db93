/*
 * Runs a partition metadata command against one cube. Only the repair action is supported: it
 * checks the requested partition dimensions and then rebuilds the cube workspace with them. The
 * rebuild is skipped when the request names the same dimensions the cube already partitions by,
 * ignoring order, or when both are empty.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class PartitionMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {

    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Partition)

        when (metadataCmdInfo.action) {
            CommandTypes.repair -> {
                partitionCube()
                return null
            }
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
    }

    private fun partitionCube() {
        val cube = cubeWorkspace.metadata
        // The command must target this workspace's cube by name.
        if (metadataCmdInfo.ownerUniqueName != cube.name) {
            throw Res.getRuntimeException(Res.PartitionMetadataCommand_1, metadataCmdInfo)
        }
        val partitionSet = HashSet<String>()
        val partitionList = ArrayList<String>()
        for (elem in metadataCmdInfo.items) {
            // Each item must name an existing dimension and appear only once; partitionList keeps
            // the request order for the rebuilder, while partitionSet detects repeats.
            if (cube.dimensions.contains(elem.name) && !partitionSet.contains(elem.name)) {
                partitionSet.add(elem.name)
                partitionList.add(elem.name)
            } else {
                throw Res.getRuntimeException(Res.PartitionMetadataCommand_1, metadataCmdInfo)
            }
        }
        // At least one dimension must stay outside the partition.
        if (partitionList.size == cube.dimensions.count) {
            throw Res.getRuntimeException(Res.PartitionMetadataCommand_2, metadataCmdInfo)
        }
        val curPartitionCount = if (cube.enabledPartition) cube.partition.partitionDimensions.count else 0
        // An equal size plus every current dimension found in the set means the same dimensions,
        // so nothing is rebuilt.
        if (partitionSet.size == curPartitionCount) {
            if (curPartitionCount == 0) {
                return
            }
            var isRepeat = true
            for (dimension in cube.partition.partitionDimensions) {
                if (!partitionSet.contains(dimension.name)) {
                    isRepeat = false
                }
            }
            if (isRepeat) {
                return
            }
        }
        // use closes the rebuilder even if rebuild throws.
        RepairPartitionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, partitionList).use {
            it.rebuild()
        }
    }
}
