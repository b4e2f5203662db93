/*
 * Builds one mutable list of dimension keys for a cube by joining two stores. getOrCreate asks a
 * DimensionDataSelector and a DimensionIndexSelector for their lists inside ctx.use and passes
 * each through put. It then wraps them as the first and second parts of a MutableListDoubleData.
 * bind hands the same metadata event to both selectors.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.MutableListDoubleData
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent

class DoubleDimensionKeysListSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {
    /**
     * Each read of this property calls create again, so getOrCreate and bind each make their own
     * create call.
     */
    private val dimDataSelector: DimensionDataSelector
        get() {
            return create(::DimensionDataSelector)
        }
    private val dimIndexSelector: DimensionIndexSelector
        get() {
            return create(::DimensionIndexSelector)
        }

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        ctx.use {
            return MutableListDoubleData(
                first = put(dimDataSelector.getOrCreate(cube)),
                second = put(dimIndexSelector.getOrCreate(cube))
            )
        }
    }

    fun bind(event: MetadataEvent) {
        dimDataSelector.bind(event)
        dimIndexSelector.bind(event)
    }
}
