/*
 * Adds a hook that combines a current value with a new one.
 */
package kd.bos.olapServer.collections

interface IAddOrUpdateStrategy<E> : IGetOrAddStrategy {
    val supportModifiedValue: Boolean get() = false
    fun modifiedValue(current: E, newValue: E): E
}
