/*
 * Lifecycle values; a transaction starts Active and moves once to Committed or Aborted.
 */
package kd.bos.olapServer.transactions

public enum class TransactionState {
    Active,
    Committed,
    Aborted
}
