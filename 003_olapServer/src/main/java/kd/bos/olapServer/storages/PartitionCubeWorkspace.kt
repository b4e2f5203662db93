/*
 * Cube workspace for one partition that remembers its partition item.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

class PartitionCubeWorkspace(metadata: Cube, path: String, partitionItem: IPartitionItem) : AbstractCubeWorkspace(metadata, path) {

    private var _partitionItem = partitionItem;

    val partitionItem get() = _partitionItem;

    fun onMetadataUpdated(newMetadata: Cube, newPartitionItem: IPartitionItem) {
        // The item is replaced before the base class handles the new metadata.
        _partitionItem = newPartitionItem;
        super.onMetadataUpdated(newMetadata);
    }
}
