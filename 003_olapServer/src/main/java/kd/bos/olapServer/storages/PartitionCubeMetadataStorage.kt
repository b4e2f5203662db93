/*
 * Forwards metadata events for a partitioned cube. Each event is bound to the common storage
 * first, then to the partition workspaces it applies to, and is invoked once at the end. Other
 * database calls delegate to the base database.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent

class PartitionCubeMetadataStorage(val metadataBase: IMetadataDatabase, private val subCubeWorkspaces: Array<PartitionCubeWorkspace>) : ICubeMetadataStorage, IMetadataDatabase by metadataBase {

    override fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event);
        invokeAll(event);
    }

    private fun invokeAll(event: MetadataEvent) {

        if (event is CreateMemberEvent) {

            for (subWorkspace in subCubeWorkspaces) {
                // Member events go only to partitions whose metadata contains that dimension.
                if (subWorkspace.metadata.dimensions.contains(event.dimBuilder.name)) {
                    subWorkspace.metadataStorage.bind(event);
                }
            }
        }
        else if (event is CreateDimensionEvent) {

            for (subWorkspace in subCubeWorkspaces) {
                val subRowCount = subWorkspace.rowCount;
                if (subRowCount > 0) {
                    // Empty partitions are skipped. The shared event's row count is overwritten
                    // with each partition's own count just before binding it.
                    event.rowCount = subRowCount.toLong();
                    subWorkspace.metadataStorage.bind(event);
                }
            }
        }
        else {
            for (subWorkspace in subCubeWorkspaces) {
                subWorkspace.metadataStorage.bind(event);
            }
        }

        // Invoked only after every binding is in place.
        event.invoke();
    }

    override fun build(): Cube {
        return metadataBase.build();
    }
}
