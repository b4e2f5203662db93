/*
 * Pool entry that pairs a dimension with an immutable fixed-number map; dimension and map are
 * getters over the base entry's key and value, which carry a change version.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.IImmutableFixedNumberMap

class FixedNumberEntry(dimension: Dimension, map: IImmutableFixedNumberMap, transactionVersion: Long) :
        PoolEntry<Dimension, IImmutableFixedNumberMap>(dimension, map, transactionVersion) {
    val dimension: Dimension
        get() = key

    val map: IImmutableFixedNumberMap
        get() = value
}
