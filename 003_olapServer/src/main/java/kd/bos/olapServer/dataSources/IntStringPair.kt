/*
 * Holds an integer paired with a string. Equality and hashing use both fields.
 */
package kd.bos.olapServer.dataSources

data class IntStringPair(
        val Number:Int,
        val Value:String)
