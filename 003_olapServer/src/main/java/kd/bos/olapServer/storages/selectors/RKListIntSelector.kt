/*
 * Opens a dimension's run-length encoded int list from two buffers: a main file with fileExtension
 * and a "rkSegment" segment index. Both methods run inside ctx.create and register the list with
 * it.put, so the list is closed if a later step throws. Each list's count is also checked against
 * the row count shared through the context.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.EmptyImmutableListInt

class RKListIntSelector(bufferProvider: IByteBufferProvider,
                        ctx:SelectorContext = SelectorContext()) : ListIntSelectorBase(bufferProvider, ctx) {
    override val fileExtension = "rk"

    override fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        return ctx.create {
            val path = getPath(dimension, fileExtension)
            // The segment index uses the same dimension path as the main file, with its own
            // extension.
            val indexesPath = getPath(dimension, "rkSegment")
            // without a segment index file there is no stored data for this dimension
            if (bufferProvider.exist(indexesPath)) {
                val mm = RunLengthMetadata(bufferProvider.getOrCreate(name = path, isReadonly = true))
                val indexesMM = ListMetadata(bufferProvider.getOrCreate(name = indexesPath, isReadonly = true))
                val list = it.put(RunLengthImmutableListInt(indexesMM, mm))
                // Throws if this count differs from the first list checked through the same
                // context; ctx.create then closes the list registered above.
                ctx.checkRowCount(list.count, path)
                mapReadonly(dimension, list)
            } else {
                // A missing segment file returns the shared empty list and opens no buffer.
                EmptyImmutableListInt.default
            }
        }
    }

    override fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt {
        return ctx.create {
            val path = getPath(dimension, fileExtension)
            val indexesPath = getPath(dimension, "rkSegment")
            // Unlike the read path, both buffers are opened writable and no existence check is
            // made.
            val mm = RunLengthMetadata(bufferProvider.getOrCreate(name = path, isReadonly = false))
            val indexesMM = ListMetadata(bufferProvider.getOrCreate(name = indexesPath, isReadonly = false))
            val list = it.put(RunLengthMutableListInt(indexesMM, mm))
            ctx.checkRowCount(list.count, path)
            map(dimension, list)
        }
    }
}
