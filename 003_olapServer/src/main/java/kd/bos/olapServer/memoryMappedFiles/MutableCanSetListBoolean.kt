/*
 * Stores a boolean list on a MutableCanSetListLong over the same metadata, with remCount and
 * lastValue passed in at construction.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.AbstractMutableListBoolean
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListBoolean
import kd.bos.olapServer.collections.IMutableListLong

/**
 * List<Boolean> implemented with List<Long>.
 */
class MutableCanSetListBoolean(private val metadata: ListBooleanMetadata) : AbstractMutableListBoolean(metadata.remCount, MutableCanSetListLong(metadata), metadata.lastValue), IMutableCanSetListBoolean, IDataContainer, ICloneable<MutableCanSetListBoolean> {

    /**
     * Writes remCount and lastValue into metadata and persists it, then forces the long list.
     */
    override fun force() {
        metadata.remCount = remCount
        metadata.lastValue = lastValue
        metadata.force()
        (longList as? IDataContainer)?.force()
    }

    /**
     * Closes the long list before the metadata.
     */
    override fun close() {
        (longList as? Closeable)?.close()
        metadata.close()
    }

    /**
     * Always builds a new instance from metadata.
     */
    override fun clone(): MutableCanSetListBoolean {
        return MutableCanSetListBoolean(metadata)
    }
}
