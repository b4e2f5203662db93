/*
 * Offers one entry point to two key-list stores for a cube: persistent lists come from the double
 * selector and temporary lists come from the zip-int selector. Only the persistent store receives
 * metadata events.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent

class DimensionKeysListSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
    SelectorBase(bufferProvider, ctx) {

    private val zipKeysListSelector: ZipIntDimensionKeysListSelector
        get() = create(::ZipIntDimensionKeysListSelector)
    private val doubleKeysListSelector: DoubleDimensionKeysListSelector
        get() = create(::DoubleDimensionKeysListSelector)

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        return doubleKeysListSelector.getOrCreate(cube)
    }

    /**
     * Serializers are passed through unchanged, and null is left for the zip-int selector to
     * handle.
     */
    fun getOrCreateTemp(cube: Cube, serializers: Array<ZipIntSerializer>? = null): IMutableList<IDimensionKeys> {
        return zipKeysListSelector.getOrCreate(cube, serializers)
    }

    /**
     * Temporary lists receive no metadata events, so a call with isTemporary set to true does
     * nothing.
     */
    fun bind(event: MetadataEvent, isTemporary: Boolean = false) {
        if (!isTemporary) {
            doubleKeysListSelector.bind(event)
        }
    }
}
