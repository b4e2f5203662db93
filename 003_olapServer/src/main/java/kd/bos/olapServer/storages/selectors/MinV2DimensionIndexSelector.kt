/*
 * Manages the per-member bitmap files of a dimension index in the MinV2 format, where each member
 * has a segment file and a data file. create builds a MinDimensionKeysList sized to the context's
 * row count. It supplies a factory that opens a writable MinBitmap for a member through
 * createMetadata, which resolves both paths with getPath and opens them through the buffer
 * provider. bind routes metadata events: creating a default member fills its bitmap with one set
 * bit per existing row, and dropping a member deletes whichever of its files exist.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent

class MinV2DimensionIndexSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : DimensionIndexSelectorBase(bufferProvider, ctx) {

    val segmentExtension: String get() = ExtensionTypes.minV2SegType
    override val dataExtension: String get() = ExtensionTypes.minV2DataType

    override fun create(cube: Cube): IMutableList<IDimensionKeys> {
        val rowCount = this.ctx.rowCount
        // A negative row count fails with IllegalArgumentException before any file is opened.
        require(rowCount >= 0) {
            "RowCount = $rowCount"
        }
        // The lambda is passed to the list as a factory for writable bitmaps keyed by dimension
        // and member.
        val bitmap = MinDimensionKeysList(cube, rowCount)
            { dimension: Dimension, member: Member -> createMutableBitmap(dimension, member) }
        return bitmap
    }

    private fun createMutableBitmap(dimension: Dimension, member: Member): MinBitmap
    {
        val (indexMetadata, dataMetadata) = this.createMetadata(dimension, member, false)
        return MinBitmap(indexMetadata, dataMetadata)
    }

    private fun createMetadata(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, isReadOnly: Boolean)
        : Pair<ListMetadata, ListMetadata>
    {
        // The builders are turned into temporary Dimension and Member objects so that the overload
        // below can derive file paths from them.
        val dimension = dimBuilder.tempBuild(0)
        @Suppress("NAME_SHADOWING")
        val member = memberBuilder.tempBuild(1, dimension)
        return this.createMetadata(dimension, member, isReadOnly)
    }

    private fun createMetadata(dimension: Dimension, member: Member, isReadOnly: Boolean): Pair<ListMetadata, ListMetadata> {
        // Both files share one dimension/member path and differ only in extension.
        val indexPath = this.getPath(dimension, member, this.segmentExtension)
        val dataPath = this.getPath(dimension, member, this.dataExtension)

        // getOrCreate receives the read-only flag, and the write paths in this class always pass
        // false.
        val indexMetadata = ListMetadata(bufferProvider.getOrCreate(indexPath, isReadOnly))
        val dataMetadata = ListMetadata(bufferProvider.getOrCreate(dataPath, isReadOnly))
        return Pair(indexMetadata, dataMetadata)
    }

    /**
     * Events that are neither a member creation nor a member drop are ignored, and each listed
     * member is handled in order.
     */
    fun bind(event: MetadataEvent) {
        when (event) {
            is CreateMemberEvent -> event.core {
                event.memberBuilders.forEach {
                    this.onMemberCreate(event.dimBuilder, it, event.rowCount, event.isDefault)
                }
            }

            is DropMemberEvent -> event.core {
                val dimension = event.dimension
                event.dropMembers.forEach {
                    this.onMemberDrop(dimension, it)
                }
            }
        }
    }

    /**
     * 新增维度成员时需要创建对应的主位图文件
     */
    override fun onMemberCreate(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, rowCount: Long, isDefaultMember: Boolean) {
        // Non-default members, and cubes with no rows yet, get no bitmap files here.
        if (rowCount <= 0L || !isDefaultMember) {
            return
        }
        val (indexMetadata, dataMetadata) = this.createMetadata(dimBuilder, memberBuilder, false)
        MinBitmap(indexMetadata, dataMetadata).use{
            // every full 64-row block gets all bits set; the remaining rows are set bit by bit in the last block
            val longCount = (rowCount / 64).toInt()
            val bitRemCount = (rowCount % 64).toInt()
            var index = 0
            while (index < longCount) {
                it.update(index, -1L)
                ++index
            }
            if (bitRemCount > 0)
            {
                var newValue = 0L
                index = 0
                while (index < bitRemCount) {
                    newValue = newValue.setTrue(index)
                    ++index
                }
                it.update(longCount, newValue)
            }
            // force runs inside use, before the bitmap is closed.
            it.force()
        }
    }

    override fun onMemberDrop(dimension: Dimension, member: Member) {
        val indexFilePath = this.getPath(dimension, member, this.segmentExtension)
        val bitMapFilePath = this.getPath(dimension, member, this.dataExtension)
        // The existence checks make dropping a member that never had files, such as a non-default
        // member, a no-op.
        if (bufferProvider.exist(indexFilePath)) {
            bufferProvider.delete(indexFilePath)
        }
        if (bufferProvider.exist(bitMapFilePath)) {
            bufferProvider.delete(bitMapFilePath)
        }
    }
}
