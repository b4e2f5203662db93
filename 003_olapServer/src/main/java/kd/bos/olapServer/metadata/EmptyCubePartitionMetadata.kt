/*
 * Partition metadata with no usable content: the position lookup and both properties throw
 * NotSupportedException, so callers can hold it but must not query it.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal object EmptyCubePartitionMetadata : ICubePartitionMetadata {

    override fun getPartitionPosition(keys: IDimensionKeys): Int {
        throw NotSupportedException()
    }

    override val allPartitionItems: List<IPartitionItem>
        get() = throw NotSupportedException()

    override val partitionDimensions: IImmutableCollection<Dimension>
        get() = throw NotSupportedException()

}
