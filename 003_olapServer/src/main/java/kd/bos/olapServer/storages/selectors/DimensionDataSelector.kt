/*
 * Assembles a cube's dimension-key rows from one int list per dimension, taken from a
 * ListIntSelector, in writable or read-only form. Each list is registered with the context's
 * resources. The array, indexed in the cube's dimension order, is then wrapped in
 * DimensionKeysList or ImmutableDimensionKeysList.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.DimensionKeysList
import kd.bos.olapServer.storages.ImmutableDimensionKeysList

class DimensionDataSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {
    /**
     * This is a getter, so each access calls create(::ListIntSelector) again; both getOrCreate
     * methods therefore read it once into a local.
     */
    private val listIntSelector: ListIntSelector get() = create(::ListIntSelector)

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        return cube.run {
            val dimSize = dimensions.count
            val listSelector = listIntSelector
            ctx.use { resources ->
                val dimsData = Array(dimSize) { i -> resources.put(listSelector.getOrCreateMutableListInt(dimensions[i])) }
                DimensionKeysList(this@run, dimsData)
            }
        }
    }

    fun getOrCreateImmutableList(cube: Cube): IImmutableList<IDimensionKeys> {
        return cube.run {
            val dimSize = dimensions.count
            val listSelector = listIntSelector
            ctx.use { resources ->
                val dimsData = Array(dimSize) { i -> resources.put(listSelector.getOrCreateImmutableListInt(dimensions[i])) }
                ImmutableDimensionKeysList(this@run, dimsData)
            }
        }
    }

    /**
     * Forwards the metadata event to a selector obtained through the same getter.
     */
    fun bind(event: MetadataEvent) {
        listIntSelector.bind(event)
    }

}
