/*
 * Opens the stored values of one measure, which can be of any type, as big lists split into
 * containers of at most containerMaxSize entries. The files for this store use the extension yxw.
 * The read-only path returns the shared empty list when the measure has no container files.
 * Otherwise it builds a read-only provider. The mutable path builds a writable provider even when
 * no container exists. Both paths register the provider and the list with put inside ctx.use, then
 * pass the row count to ctx.checkRowCount.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.MutableCanSetBigList
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListFileProvider
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.ImmutableBigListAny
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.EmptyImmutableList

class DynamicDataSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : MeasureSelectorBase(bufferProvider, ctx) {
    companion object {
        /**
         * 268435455 is 2^28 - 1 and is passed as the container capacity to both list types.
         */
        const val containerMaxSize = 268435455
    }

    override val fileExtension: String
        get() {
            return "yxw"
        }

    override fun getOrCreateImmutableMeasure(measure: Measure): IImmutableList<Any?> {
        val files = BigCanSetListFileProvider(bufferProvider, measure.name)
        // A measure with no container files gets EmptyImmutableList.default, so no provider is
        // opened and checkRowCount is skipped.
        return if (files.containerCount == 0) {
            EmptyImmutableList.default
        } else {
            ctx.use {
                // This read path passes true as the second argument, and the mutable path passes
                // false.
                val provider = put(BigCanSetListProvider<IImmutableList<Any?>>(files, true))
                put(ImmutableBigListAny(provider, containerMaxSize)).also {
                    // The provider's string form is sent with the count so checkRowCount can name
                    // the source it checks.
                    ctx.checkRowCount(it.count, provider.toString())
                }
            }

        }
    }

    override fun getOrCreateMutableMeasure(measure: Measure): IMutableCanSetList<Any?> {
        ctx.use {
            val files = BigCanSetListFileProvider(bufferProvider, measure.name)
            val provider = put(BigCanSetListProvider<IMutableCanSetList<Any?>>(files, false))
            return put(MutableCanSetBigList(provider, containerMaxSize)).also {
                ctx.checkRowCount(it.count, provider.toString())
            }
        }
    }
}
