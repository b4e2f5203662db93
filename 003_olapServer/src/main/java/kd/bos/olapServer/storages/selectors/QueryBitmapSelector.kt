/*
 * Sends query bitmap requests to the MinV2 or MinV3 selector according to the dimension's index
 * format. It also hooks into metadata events so that dropping members first checks whether any row
 * still refers to them. bind only reacts to DropMemberEvent on non-partition dimensions, and it
 * runs its check in the event's before stage.
 */
package kd.bos.olapServer.storages.selectors

import java.io.Closeable

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.tools.Res

internal class QueryBitmapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    /**
     * These are custom getters, so each read calls create again and builds a new selector.
     */
    private val m2Selector get() = create(::MinV2QueryBitmapSelector)
    private val m3Selector get() = create(::MinV3QueryBitmapSelector)

    fun getOrCreate(dimension: Dimension, member: Member): IQueryBitmap {
        // Any format other than MV2 or MV3 throws a not-supported exception that carries the
        // format value.
        return when (val indexFormat = dimension.indexFormat) {
            FileFormatChecker.DimensionIndexFormat_MV2 -> m2Selector.create(dimension, member)
            FileFormatChecker.DimensionIndexFormat_MV3 -> m3Selector.create(dimension, member)
            else -> throw Res.getNotSupportedException(Res.CommonException_8, indexFormat)
        }
    }

    fun bind(event: MetadataEvent) {
        if (event is DropMemberEvent) {
            if (!event.isPartitionDimension) {
                event.before {
                    val dimension = event.dimension
                    for (member in event.dropMembers) {
                        val queryBitmap = getOrCreate(dimension, member)
                        try {
                            // All values zero means no row uses the member, so the loop moves on;
                            // the continue still runs the finally block that closes the bitmap.
                            val isCoherent = queryBitmap.allValueIsZero
                            if (isCoherent) continue
                            // A referenced member fails the drop unless the event allows it; in
                            // that case the event is only marked.
                            if (!event.allowDropMemberWhenRowReferenced)
                                throw Res.getRuntimeException(Res.MemberMetadataCommandException_3, dimension.name, member.name)

                            event.markHasReference()
                        } finally {
                            (queryBitmap as? Closeable)?.close()
                        }
                        // One referenced member is enough to mark the event
                        return@before
                    }
                }
            }
        }
    }
}
