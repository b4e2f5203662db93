/*
 * Pluggable equality and hashing strategy for values of type T.
 */
package kd.bos.olapServer.common

interface IEqualityComparer<T> {
    fun equals(x: T, y: T): Boolean;
    fun getHashCode(obj: T): Int;
}
