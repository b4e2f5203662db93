/*
 * Hands out transactions whose ids come from one shared AtomicLong counter. beginTransaction
 * increments the counter and wraps the new id in an inner Transaction. That transaction moves once
 * from Active to Committed or Aborted, and close rolls it back if it is still Active.
 * createTransactionManager seeds the counter from the names of command log files under a root
 * directory. updateVersion can overwrite the counter later.
 */
package kd.bos.olapServer.transactions

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.tools.Res

class TransactionManager constructor(lastTransactionId : Long = 0) {
    private val _lastTransactionId = AtomicLong(lastTransactionId)

    /**
     * Replaces the counter outright, so the next beginTransaction gets newVersion + 1.
     */
    public fun updateVersion(newVersion : Long) {
        this._lastTransactionId.set(newVersion)
    }


    public fun beginTransaction() : ITransaction {
        return Transaction()
    }

    /**
     * Inner class, so its init block can take its id from the manager's counter.
     */
    private inner class Transaction : ITransaction {
        private var _id : Long
        private val _version : MutableTransactionVersion
        private var _state : TransactionState
        override val state : TransactionState
            get() {
                return this._state
            }

        private var _isClosed : Boolean = false

        init {
            this._id = _lastTransactionId.incrementAndGet()
            this._version = MutableTransactionVersion()
            this._state = TransactionState.Active
        }

        public override fun commit() {
            if (_isClosed){
                throw Res.getRuntimeException(Res.transactionManagerException_1);
            }
            // Commit and rollback are each allowed only from Active on an open transaction, so a
            // second commit, or a rollback after a commit, throws.
            if (this._state != TransactionState.Active){
                throw Res.getRuntimeException(Res.transactionManagerException_2);
            }

            this._state = TransactionState.Committed
        }

        override fun rollback() {
            if (_isClosed){
                throw Res.getRuntimeException(Res.transactionManagerException_1);
            }
            if (this._state != TransactionState.Active){
                throw Res.getRuntimeException(Res.transactionManagerException_2);
            }

            this._state = TransactionState.Aborted
        }

        override val version: ITransactionVersion
            get() = this._version


        override fun close() {
            // Repeated calls do nothing. An Active transaction is rolled back before _isClosed is
            // set, because rollback throws once the transaction is closed.
            if (!this._isClosed) {
                if (this._state == TransactionState.Active) {
                    this.rollback()
                }

                this._isClosed = true
            }
        }

        /**
         * Reads the enclosing transaction's fields on every access, so isClosed reflects a later
         * close.
         */
        private inner class MutableTransactionVersion : ITransactionVersion {
            override val id: Long
                get() = this@Transaction._id

            override val isClosed: Boolean
                get() = this@Transaction._isClosed
        }
    }

    /**
     * Returns the raw counter, which beginTransaction advances as each transaction starts, before
     * any commit.
     */
    val lastCommittedTransactionId : Long
        get() {
            return this._lastTransactionId.get()
        }

    companion object{
        fun createTransactionManager(rootPath: String) : TransactionManager {
            var version = 0L
            val files = File(rootPath).listFiles()
            // listFiles returns null when rootPath is not a readable directory, which leaves the
            // counter at 0.
            if (files != null) {
                // Derive the last transaction id from the "commands*.log" files
                val list = files.filter {
                    it.name.startsWith("commands") && it.name.endsWith(".log")
                }

                for (file in list) {
                    val startAndEnd = SeqLogSetting.getStartAndEnd(file.name, "commands".length)
                    // A pair whose start is below its end adds its end to the running maximum; for
                    // example, (0,10) and (10,20) give 20. Otherwise the id read from that file
                    // replaces the maximum and ends the scan, so the result depends on listing
                    // order.
                    if (startAndEnd.first < startAndEnd.second) {
                        version = max(version, startAndEnd.second)
                    } else {
                        version = SeqLogSetting.getLastId(file, startAndEnd.second)
                        break
                    }
                }
            }
            return TransactionManager(version)
        }
    }
}
