/*
 * Picks between the MV2 and MV3 dimension index selectors by a dimension's index format string,
 * both when building a cube's dimension key list and when metadata events arrive. An empty or
 * missing format is treated as MV3, and any other unknown format throws a not-supported exception.
 * The two format selectors are obtained through create and are never stored in fields here.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.tools.Res

class DimensionIndexSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
    SelectorBase(bufferProvider, ctx) {

    /**
     * A getter, so create is invoked on every access instead of the result being held in a field
     * of this class.
     */
    private val m2Selector: MinV2DimensionIndexSelector
        get() = create(::MinV2DimensionIndexSelector)
    private val m3Selector: MinV3DimensionIndexSelector
        get() = create(::MinV3DimensionIndexSelector)

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        // A cube without dimensions or without an index format uses the mv3 layout
        val firstDim: Dimension? = if (cube.dimensions.count == 0) null else cube.dimensions.get(0)
        val indexFormat = firstDim?.indexFormat ?: return m3Selector.create(cube)
        // Only the first dimension's format decides the layout for the whole cube.
        return when (indexFormat) {
            FileFormatChecker.DimensionIndexFormat_MV2 -> m2Selector.create(cube)
            FileFormatChecker.DimensionIndexFormat_MV3 -> m3Selector.create(cube)
            else -> throw Res.getNotSupportedException(Res.CommonException_8, indexFormat)
        }
    }

    /**
     * Events other than dimension creation, member creation and member drop match no branch and
     * are ignored.
     */
    fun bind(event: MetadataEvent) {
        when (event) {
            is CreateDimensionEvent -> {
                val indexFormat = event.dimBuilder.indexFormat
                // MV3 handles dimension creation directly, while any other format replays it as
                // the creation of the builder's first member, so that builder must hold at least
                // one member.
                when (indexFormat) {
                    "", FileFormatChecker.DimensionIndexFormat_MV3 -> m3Selector.bind(event)
                    else -> {
                        val member = event.dimBuilder.members[0]
                        // True when the first member's name equals the default member builder's
                        // name.
                        val isDefaultMember = member.name == (event.defaultMemberBuilder?.name ?: "")
                        val createMemberEvent =
                            CreateMemberEvent(event.dimBuilder, member, event.rowCount, isDefaultMember)
                        onMemberChangeBind(createMemberEvent, event.dimBuilder.indexFormat)
                    }
                }
            }
            is CreateMemberEvent -> onMemberChangeBind(event, event.dimBuilder.indexFormat)
            is DropMemberEvent -> onMemberChangeBind(event, event.dimension.indexFormat)
        }
    }

    /**
     * Shared routing for member creation and drop, so both follow the same format rules; an empty
     * format goes to MV3, matching the fallback in getOrCreate.
     */
    private fun onMemberChangeBind(event: MetadataEvent, indexFormat: String) {
        when (indexFormat) {
            "", FileFormatChecker.DimensionIndexFormat_MV3 -> m3Selector.bind(event)
            FileFormatChecker.DimensionIndexFormat_MV2 -> m2Selector.bind(event)

            else -> throw Res.getNotSupportedException(Res.CommonException_8, indexFormat)
        }
    }

}
