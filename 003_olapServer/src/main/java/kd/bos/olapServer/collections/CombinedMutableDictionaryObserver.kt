/*
 * Forwards each dictionary event to two observers, always the first before the second. The plus
 * operator builds these, so any number of observers can be chained as nested pairs.
 */
package kd.bos.olapServer.collections

class CombinedMutableDictionaryObserver<TKey, TValue>
constructor(private val firstObserver: IMutableDictionaryObserver<TKey, TValue>,
            private val secondObserver: IMutableDictionaryObserver<TKey, TValue>)
    : IMutableDictionaryObserver<TKey, TValue> {

    override fun onAdded(addIndex: Int, key: TKey, value: TValue) {
        firstObserver.onAdded(addIndex, key, value)
        secondObserver.onAdded(addIndex, key, value)
    }

    override fun onUpdated(updateIndex: Int, key: TKey, value: TValue) {
        firstObserver.onUpdated(updateIndex, key, value)
        secondObserver.onUpdated(updateIndex, key, value)
    }

    override fun onForce() {
        firstObserver.onForce()
        secondObserver.onForce()
    }
}
