/*
 * Both shorter addOrUpdate overloads forward to the four-argument form, passing null for the
 * strategy or observer they leave out.
 */
package kd.bos.olapServer.collections

interface IMutableDictionary<K, E> : IImmutableDictionaryEx<K, E> {
    fun addOrUpdate(key: K, value: E): Int = addOrUpdate(key, value, null, null)
    fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>): Int = addOrUpdate(key, value, strategy, null)
    fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>?, dataObserver: IMutableDictionaryObserver<K, E>?): Int
}
