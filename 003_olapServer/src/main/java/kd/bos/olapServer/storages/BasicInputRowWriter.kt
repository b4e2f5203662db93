/*
 * Writes input rows into the cube's input row list while holding the cube's exclusive write lock,
 * which the constructor takes and keeps until close. Each add or update goes to the list first and
 * is then reported to an optional observer that plugins supply while handling the creating event.
 * Changes are kept only if force is called: it flushes the list, the observer and the event args
 * and then commits the transaction. Close releases the lock and rolls back any transaction still
 * active, so calling close without force discards the work.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.transactions.ITransaction
import kd.bos.olapServer.transactions.TransactionState

internal class BasicInputRowWriter(
    cubeWorkspace: CubeWorkspace,
    realWorkspace: BasicCubeWorkspace,
    private val _tran: ITransaction,
    override val strategy: IAddOrUpdateStrategy<IMeasureValues>?, dataLock: CubeDataLock
) : IInputRowWriter {
    private val _lockTime: Long
    private var _writeLock: Closeable?
    private val inputRowList: InputRowList
    private val creatingEventArgs = InputRowWriterCreatingEventArgs()
    private val _observer: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?

    init {
        // The time spent blocked waiting for the write lock is recorded in nanoseconds and exposed
        // as writeLockTime.
        val start = System.nanoTime()
        _writeLock = dataLock.writeLock
        _lockTime = System.nanoTime() - start

        // release the write lock if the writer cannot be fully set up
        try {
            inputRowList = realWorkspace.inputRowList
            cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
            // The observer is requested only after plugins have handled the creating event, and it
            // is tied to this transaction's version id.
            _observer = creatingEventArgs.createCubeDataObserver(cubeWorkspace.cubeId, -1, _tran.version.id)
        } catch (ex: Throwable) {
            _writeLock?.close()
            throw ex
        }
    }

    override fun addOrUpdate(row: IInputRow): Boolean {
        return super.addOrUpdate(row)
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // Strategy and observer are passed down, so the list both merges values and notifies the
        // observer; this method returns true only when the list returns a negative number.
        return inputRowList.addOrUpdate(key, value, strategy, _observer) < 0
    }

    override fun add(key: IDimensionKeys, values: IMeasureValues) {
        val index = inputRowList.add(key, values)
        _observer?.onAdded(index, key, values)
    }

    override fun update(rowIndex: Long, values: IMeasureValues) {
        // The index must fit an Int list position: negative values, and Int.MAX_VALUE itself,
        // throw IllegalArgumentException.
        require(rowIndex in 0 until Int.MAX_VALUE)
        val index = rowIndex.toInt()
        val key = inputRowList.update(index, values)
        _observer?.onUpdated(index, key, values)
    }

    /**
     * The partition id is ignored, so every row goes to the single input row list.
     */
    override fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        this.add(key, values)
    }

    override fun update(partionId: Int, rowIndex: Int, values: IMeasureValues) {
        this.update(rowIndex.toLong(), values)
    }

    override fun force() {
        inputRowList.force()
        _observer?.onForce()
        creatingEventArgs.onForce()

        // The commit runs last, after every buffer has been flushed.
        _tran.commit()
    }

    override fun close() {
        // The lock instance unlocks at most once, so calling close again is harmless.
        _writeLock?.close()
        if (_tran.state == TransactionState.Active) {
            _tran.rollback()
        }
    }

    override val writeLockTime: Long
        get() = _lockTime

    override val transactionId: Long
        get() = _tran.version.id
}
