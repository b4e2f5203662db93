/*
 * Opens a dimension's run-length encoded integer list as either an immutable or a mutable list.
 * The list is kept in two files: the rk2 data file and an rk2Segment index file. Both paths build
 * the list from the two metadata objects and register it with the context. They then pass its
 * count and the rk2 path to checkRowCount and hand it to the base class's mapReadonly or map.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.EmptyImmutableListInt

internal class RK2ListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : ListIntSelectorBase(bufferProvider, ctx) {

    override val fileExtension: String get() = "rk2"

    override fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {

        ctx.use {
            val rkPath = getPath(dimension, fileExtension)
            val indexesPath = getPath(dimension, "rk2Segment")

            // Only the segment file's existence is checked; when it is missing, the empty list is
            // returned and neither file is opened.
            val listInt =
                    if (bufferProvider.exist(indexesPath)) {
                        // The read path opens both files with the flag true, paired with the
                        // mapReadonly call below.
                        val metadata = RunLengthMetadata(bufferProvider.getOrCreate(rkPath, true))
                        val indexesMetadata = ListMetadata(bufferProvider.getOrCreate(indexesPath, true))
                        val list = RunLengthImmutableListInt(indexesMetadata, metadata)
                        it.put(list)
                        // The count is checked only after the list has been registered with the
                        // context.
                        ctx.checkRowCount(list.count, rkPath)
                        mapReadonly(dimension, list)
                    } else {
                        EmptyImmutableListInt.default
                    }

            return listInt
        }
    }

    override fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt {

        ctx.use {
            val rkPath = getPath(dimension, fileExtension)
            val indexesPath = getPath(dimension, "rk2Segment")
            // There is no existence check here, unlike the read path: both files go straight to
            // getOrCreate with the flag false.
            val metadata = RunLengthMetadata(bufferProvider.getOrCreate(rkPath, false))
            val indexesMetadata = ListMetadata(bufferProvider.getOrCreate(indexesPath, false))
            val list = RunLengthMutableListInt(indexesMetadata, metadata)
            it.put(list)
            ctx.checkRowCount(list.count, rkPath)
            // The mutable list goes through map rather than mapReadonly.
            return map(dimension, list)
        }
    }
}
