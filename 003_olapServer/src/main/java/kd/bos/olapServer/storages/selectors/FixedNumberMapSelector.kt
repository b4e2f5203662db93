/*
 * Maps the members of a dimension to positions through a UUID list stored at the dimension name
 * joined with members.seq. The read-only factory returns EmptyImmutableFixedNumberMap when that
 * file is absent. The mutable factory calls getOrCreate with false without checking first. bind
 * hooks DropDimensionEvent and, before the drop runs, narrows event.onlyDefaultMember by whether
 * the members file is missing or empty.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListUUID
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.query.EmptyImmutableFixedNumberMap
import kd.bos.olapServer.storages.IImmutableFixedNumberMap
import kd.bos.olapServer.storages.IMutableFixedNumberMap
import kd.bos.olapServer.storages.ImmutablePosition2NumberMap
import kd.bos.olapServer.storages.Position2NumberMap

class FixedNumberMapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    fun createImmutableFixedNumberMap(dimension: Dimension): IImmutableFixedNumberMap {
        // Paths.get joins with the platform separator, so a dimension named Year gives
        // Year/members.seq on Unix-like systems.
        val membersPath = Paths.get(dimension.name, "members.seq").toString()
        if (bufferProvider.exist(membersPath)) {
            return bufferProvider.getOrCreate(membersPath, true).let {
                ImmutablePosition2NumberMap(ListMetadata(it).let { MutableListUUID(it) }, dimension.members)
            }
        } else {
            return EmptyImmutableFixedNumberMap
        }
    }

    fun createMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        val membersPath = Paths.get(dimension.name, "members.seq").toString()
        // The second argument is false here and true in both read-only lookups.
        bufferProvider.getOrCreate(membersPath, false).let {
            return Position2NumberMap(ListMetadata(it).let { MutableListUUID(it) }, dimension.members)
        }
    }


    fun bind(event: MetadataEvent) {
        if (event is DropDimensionEvent) {
            // The check is skipped only when both isEmptyData and isPartitionDimension are true.
            // For example, isEmptyData true with isPartitionDimension false still runs it.
            if (!event.isEmptyData || !event.isPartitionDimension) {
                event.before {
                    val dimension = event.dimension
                    // AND-ing means a false already on the event is never turned back to true.
                    event.onlyDefaultMember = event.onlyDefaultMember && isOnlyDefaultMember(dimension)
                }
            }
        }
    }

    private fun isOnlyDefaultMember(dimension: Dimension): Boolean {
        val membersPath = Paths.get(dimension.name, "members.seq").toString()
        // A missing members file counts as having only the default member and falls through to
        // return true.
        if (bufferProvider.exist(membersPath)) {
            return bufferProvider.getOrCreate(membersPath, true).let {
                val membersList = MutableListUUID(ListMetadata(it))
                // use closes the list after count is read, and a count of zero is reported as only
                // the default member.
                membersList.use { l ->
                    l.count == 0
                }
            }

        }
        return true
    }

}
