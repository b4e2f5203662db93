/*
 * Wraps a single DimensionPartitionBuilder; all behaviour comes from the MetadataEvent phases.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder

class RepairPartitionEvent(
    val dimPartitionBuilder: DimensionPartitionBuilder
)  : MetadataEvent() {

}
