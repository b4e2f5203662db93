/*
 * Stores a boolean list on a MutableListLong over the same metadata, persisting remCount and
 * lastValue alongside it.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.AbstractMutableListBoolean
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListBoolean

open class MutableListBoolean constructor(private val metadata: ListBooleanMetadata): AbstractMutableListBoolean(metadata.remCount, MutableListLong(metadata), metadata.lastValue), IMutableListBoolean, IDataContainer {

    /**
     * Saves remCount and lastValue into metadata before forcing both metadata and the long list.
     */
    override fun force() {
        metadata.remCount = remCount
        metadata.lastValue = lastValue
        metadata.force()
        (longList as? IDataContainer)?.force()
    }

    /**
     * Closes metadata first, then the long list.
     */
    override fun close() {
        metadata.close()
        (longList as? Closeable)?.close()
    }
}
