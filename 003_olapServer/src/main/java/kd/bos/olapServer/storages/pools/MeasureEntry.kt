package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.metadata.Measure

class MeasureEntry(measure: Measure, list: IImmutableList<*>, transactionVersion: Long) : PoolEntry<Measure, IImmutableList<Any>>(measure, list as IImmutableList<Any>, transactionVersion) {
    /**
     * Unchecked cast: the element type is not known here, so callers read the values as Any.
     */
    @Suppress("UNCHECKED_CAST")
    val list: IImmutableList<Any> = value as IImmutableList<Any>
    val measure: Measure
        get() = key
}
