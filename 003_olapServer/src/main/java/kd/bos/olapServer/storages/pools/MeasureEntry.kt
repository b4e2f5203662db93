/*
 * Pool entry that pairs a measure with its immutable list of stored values.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.metadata.Measure

/**
 * The list of any element type is cast unchecked to IImmutableList<Any>, so every measure shares
 * one entry type.
 */
class MeasureEntry(measure: Measure, list: IImmutableList<*>, transactionVersion: Long) : PoolEntry<Measure, IImmutableList<Any>>(measure, list as IImmutableList<Any>, transactionVersion) {
    val list: IImmutableList<Any> = value
    val measure: Measure
        get() = key
}
