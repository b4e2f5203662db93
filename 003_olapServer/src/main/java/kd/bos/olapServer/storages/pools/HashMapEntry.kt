/*
 * Pool entry that pairs a cube with an immutable list of hash map entries; list is captured from
 * value at construction.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.metadata.Cube

class HashMapEntry(cube: Cube, list: IImmutableListHashMapEntry, transactionVersion: Long) :
        PoolEntry<Cube, IImmutableListHashMapEntry>(cube, list, transactionVersion) {
    val cube: Cube
        get() = key

    val list: IImmutableListHashMapEntry = value
}
