/*
 * Cube partition layout: all partition items, the partitioning dimensions, and the partition
 * position for a key.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.dataEntities.IDimensionKeys

interface ICubePartitionMetadata {
    val allPartitionItems: List<IPartitionItem>
    val partitionDimensions: IImmutableCollection<Dimension>

    fun getPartitionPosition(keys: IDimensionKeys): Int
}
