/*
 * Transaction contract: readable state plus commit and rollback, extending IActivity.
 */
package kd.bos.olapServer.transactions

public interface ITransaction : IActivity {
    val state : TransactionState

    public fun commit()
    public fun rollback()
}
