/*
 * Receives add, update and force events from a dictionary. plus merges two observers that may be
 * null; when either is null it returns the other one, so no wrapper is made for a single observer.
 */
package kd.bos.olapServer.collections

interface IMutableDictionaryObserver<TKey, TValue> {
    fun onAdded(addIndex: Int, key: TKey, value: TValue)

    fun onUpdated(updateIndex: Int, key: TKey, value: TValue)

    fun onForce()
}

operator fun <TKey, TValue> IMutableDictionaryObserver<TKey, TValue>?.plus(b: IMutableDictionaryObserver<TKey, TValue>?): IMutableDictionaryObserver<TKey, TValue>? =
        when {
            this == null -> b
            b == null -> this
            else -> CombinedMutableDictionaryObserver(this, b)
        }
