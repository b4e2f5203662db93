/*
 * Describes a transaction version by its id and closed state.
 */
package kd.bos.olapServer.transactions

interface ITransactionVersion {
    val id: Long

    val isClosed: Boolean
}
