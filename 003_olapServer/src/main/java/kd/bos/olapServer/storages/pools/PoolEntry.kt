/*
 * Pool item holding a key, its value and the change version it was built under.
 */
package kd.bos.olapServer.storages.pools

open class PoolEntry<TKey, TValue>(val key: TKey, val value: TValue, val changeVersion: Long) {
    /**
     * Stamped with System.nanoTime on release; gc compares it against the timeout cut-off.
     */
    var releaseTime: Long = 0
}
