/*
 * Hash index map keyed by dimension-key tuples; it passes its bucket array, entry list, key list
 * and comparer straight to MutableIndexMap and adds no behaviour.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListHashMapEntry
import kd.bos.olapServer.collections.MutableIndexMap
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys

class DimensionKeysIndexMap(
        buckets: IMutableArrayInt,
        entries: IMutableListHashMapEntry<HashMapEntry>,
        keys: IMutableList<IDimensionKeys>,
        comparer: IEqualityComparer<in IDimensionKeys>)
    : MutableIndexMap<IDimensionKeys>(buckets, entries, keys, comparer)
