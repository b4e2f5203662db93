/*
 * Opens read-only query bitmaps for a dimension member stored in the MinV2 format. create checks
 * for the member's data file and returns the shared EmptyQueryBitmap when it is absent. Otherwise
 * createMetadata opens the segment and data files read-only and wraps them in a MinQueryBitmap.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.EmptyQueryBitmap

class MinV2QueryBitmapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : QueryBitmapSelectorBase(bufferProvider, ctx) {

    override val dataExtension: String get() = ExtensionTypes.minV2DataType
    val segmentExtension: String get() = ExtensionTypes.minV2SegType

    override fun create(dimension: Dimension, member: Member): IQueryBitmap {
        val bitMapFilePath = this.getPath(dimension, member, dataExtension)
        return when {
            // Only the data file is checked, so a member with no bitmap file reads as empty
            // instead of failing.
            !bufferProvider.exist(bitMapFilePath) -> EmptyQueryBitmap.default
            else ->
            {
                val (indexMetadata, dataMetadata) = this.createMetadata(dimension, member, true)
                MinQueryBitmap(indexMetadata, dataMetadata)
            }
        }
    }

    private fun createMetadata(dimension: Dimension, member: Member, isReadonly: Boolean)
        : Pair<ListMetadata, ListMetadata>
    {
        // The dimension's folder is created before either file is opened.
        bufferProvider.createFolder(dimension.name)
        val indexFilePath = this.getPath(dimension, member, this.segmentExtension)
        val bitMapFilePath = this.getPath(dimension, member, this.dataExtension)
        // isReadonly is always true from create, so reads pass the read-only flag to getOrCreate.
        val indexMetadata = ListMetadata(bufferProvider.getOrCreate(indexFilePath, isReadonly))
        val dataMetadata = ListMetadata(bufferProvider.getOrCreate(bitMapFilePath, isReadonly))
        return Pair(indexMetadata, dataMetadata)
    }
}
