/*
 * Untyped variant that returns the `undefined` marker for a missing key instead of null, so a
 * stored null stays distinguishable.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.undefined

internal class ImmutableDictionary2<K>(indexMap: IImmutableIndexMap<K>, valueList: IImmutableList<*>)
    : ImmutableDictionary<IImmutableIndexMap<K>, IImmutableList<*>, K, Any?>(indexMap, valueList) {

    public override fun tryGetValue(key: K): Any? {
        val index = indexMap.getKeyIndex(key)
        return if (index >= 0) valueList[index] else undefined
    }
}
