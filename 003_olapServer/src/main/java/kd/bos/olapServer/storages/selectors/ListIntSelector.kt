/*
 * Turns a dimension into an int list of member positions. It picks the storage class from the
 * dimension's data format: DK, RK or RK2. Writable lists first get the dimension's folder from the
 * buffer provider. bind reacts to metadata events. When a dimension is created on a cube that
 * already has rows, each existing row gets the default member's position, so the new list has one
 * entry per row.
 */
package kd.bos.olapServer.storages.selectors

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.tools.Res

internal class ListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
    SelectorBase(bufferProvider, ctx) {
    /**
     * Each of the three format selectors is obtained through create in its getter, so a selector
     * is only requested for the format actually used.
     */
    private val rk2Selector: RK2ListIntSelector
        get() = create(::RK2ListIntSelector)
    private val rkSelector: RKListIntSelector
        get() = create(::RKListIntSelector)
    private val dkSelector: DKListIntSelector
        get() = create(::DKListIntSelector)

    // region immutable
    public fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        // An unknown data format throws a not-supported exception instead of returning a list.
        return when (dimension.dataFormat) {
            FileFormatChecker.DimensionDataFormat_DK -> dkSelector.getOrCreateImmutableListInt(dimension)
            FileFormatChecker.DimensionDataFormat_RK -> rkSelector.getOrCreateImmutableListInt(dimension)
            FileFormatChecker.DimensionDataFormat_RK2 -> rk2Selector.getOrCreateImmutableListInt(dimension)
            else -> throw Res.getNotSupportedException(Res.CommonException_8, dimension.dataFormat)
        }
    }
    // endregion

    // region mutable
    public fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt {
        // The folder is created before the format is checked, so an unsupported format still
        // leaves the folder in place.
        bufferProvider.createFolder(dimension.name)
        return when (dimension.dataFormat) {
            FileFormatChecker.DimensionDataFormat_DK -> dkSelector.getOrCreateMutableListInt(dimension)
            FileFormatChecker.DimensionDataFormat_RK -> rkSelector.getOrCreateMutableListInt(dimension)
            FileFormatChecker.DimensionDataFormat_RK2 -> rk2Selector.getOrCreateMutableListInt(dimension)
            else -> throw Res.getNotSupportedException(Res.CommonException_8, dimension.dataFormat)
        }
    }
    // endregion

    // region bind
    public fun bind(event: MetadataEvent) {
        // Other event types are ignored, and rowCount is read before the work is handed to
        // event.core.
        if (event is CreateDimensionEvent) {
            val rowCount = event.rowCount
            event.core {
                onDimensionCreate(event.dimBuilder, event.defaultMemberBuilder, rowCount)
            }
        }
    }

    // Fills the new dimension's list with the default member position for every existing row
    private fun onDimensionCreate(dimBuilder: DimensionBuilder, defaultMemberBuilder: MemberBuilder?, rowCount: Long) {
        bufferProvider.createFolder(dimBuilder.name)
        // With zero rows or no default member, only the folder is created and no list file is
        // opened.
        if (rowCount > 0 && defaultMemberBuilder != null) {
            val dim = dimBuilder.tempBuild(0)
            bufferProvider.createFolder(dim.name)
            // The position comes from a temporary build of the dimension, so the builder's default
            // member must be one of its members.
            val pos = dim.members[defaultMemberBuilder.name].position
            val dimList = getOrCreateMutableListInt(dim)
            try {
                // For example, with rowCount 3 and position 5 the list becomes [5, 5, 5]. It is
                // then forced if it is a data container, and closed in finally even when an add
                // fails.
                for (i in 0 until rowCount) {
                    dimList.add(pos)
                }
                (dimList as? IDataContainer)?.force()
            } finally {
                (dimList as? Closeable)?.close()
            }
        }
    }
    // endregion
}
