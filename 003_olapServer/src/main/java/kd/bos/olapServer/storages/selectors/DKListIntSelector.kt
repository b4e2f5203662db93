/*
 * Opens a dimension's int list, stored in a file with the dk extension, as a dynamic-int list in
 * read-only or writable form. Both methods wrap a provider buffer in DynamicIntMetadata and
 * register the resulting list with the context's resources. They then pass its count to
 * ctx.checkRowCount and hand the list to the base class's map or mapReadonly.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer.memoryMappedFiles.ImmutableListDynamicInt
import kd.bos.olapServer.memoryMappedFiles.MutableListDynamicInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.EmptyImmutableListInt

class DKListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : ListIntSelectorBase(bufferProvider, ctx) {
    override val fileExtension: String get() = "dk"

    override fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        return ctx.use { resources ->
            val path = getPath(dimension, fileExtension)
            // A missing file yields the shared empty list, so the read-only path does not ask the
            // provider to create one.
            if (bufferProvider.exist(path)) {
                val metadata = DynamicIntMetadata(bufferProvider.getOrCreate(path, true))
                val list = resources.put(ImmutableListDynamicInt(metadata))
                // The list is put into resources before checkRowCount runs, so ctx.use already
                // tracks it if the check throws.
                ctx.checkRowCount(list.count, path)
                mapReadonly(dimension, list)
            } else
                EmptyImmutableListInt.default
        }
    }

    override fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt {
        return ctx.use { resources ->
            val path = getPath(dimension, fileExtension)
            // Unlike the read-only path, this one has no existence check and always calls
            // getOrCreate with readonly false.
            val metadata = DynamicIntMetadata(bufferProvider.getOrCreate(path, false))
            val list = resources.put(MutableListDynamicInt(metadata))
            ctx.checkRowCount(list.count, path)
            map(dimension, list)
        }
    }
}
