/*
 * Lets a strategy refuse an add; by default adding is allowed.
 */
package kd.bos.olapServer.collections

interface IGetOrAddStrategy {
    fun canAdd(): Boolean = true
}
