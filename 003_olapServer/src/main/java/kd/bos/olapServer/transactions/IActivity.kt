package kd.bos.olapServer.transactions

import java.io.Closeable

/**
 * Something that runs under a transaction version and ends on close.
 */
interface IActivity : Closeable {
    val version: ITransactionVersion
}
