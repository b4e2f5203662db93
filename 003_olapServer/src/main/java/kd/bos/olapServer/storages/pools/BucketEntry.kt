/*
 * Pool entry that pairs a cube with an immutable int array, exposing key and value as cube and
 * list.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.metadata.Cube

class BucketEntry(cube: Cube, list: IImmutableArrayInt, transactionVersion: Long) :
        PoolEntry<Cube, IImmutableArrayInt>(cube, list, transactionVersion) {
    val cube: Cube
        get() = key

    val list: IImmutableArrayInt = value
}
