/*
 * Describes removing a dimension from a cube workspace, with flags for empty data and
 * partitioning; onlyDefaultMember (default true) and isRebuild (default false) stay reassignable.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class DropDimensionEvent(
    val olapWorkspace: OlapWorkspace,
    val cubeWorkspace: CubeWorkspace,
    val dimension: Dimension,
    val isEmptyData: Boolean,
    val isPartitionDimension: Boolean,
    var onlyDefaultMember: Boolean = true,
    var isRebuild: Boolean = false) : MetadataEvent() {
}
