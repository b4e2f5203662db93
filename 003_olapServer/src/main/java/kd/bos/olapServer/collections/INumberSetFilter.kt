/*
 * Predicate on int values deciding whether each belongs to the set.
 */
package kd.bos.olapServer.collections

interface INumberSetFilter {
    fun match(value: Int): Boolean
}
