package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.events.MetadataEvent

/**
 * A cube's metadata database that also passes metadata events on to the cube's data storages.
 */
interface ICubeMetadataStorage : IMetadataDatabase {
    fun invokeEvent(event: MetadataEvent)
}
