/*
 * Pool entry that pairs a dimension with an immutable int list; both properties read through to
 * the base entry's key and value.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.metadata.Dimension

class DimensionEntry(dimension: Dimension, list: IImmutableListInt, transactionVersion: Long) : PoolEntry<Dimension, IImmutableListInt>(dimension, list, transactionVersion) {
    val dimension: Dimension
        get() = key

    val list: IImmutableListInt
        get() = value
}
