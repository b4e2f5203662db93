/*
 * Closeable writer contract for loading rows into a cube. It adds or updates rows by global row
 * index or by partition id and row index, and it exposes force, the optional add-or-update
 * strategy, write-lock time and transaction id.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues

interface IInputRowWriter: Closeable {
    val strategy: IAddOrUpdateStrategy<IMeasureValues>?

    fun addOrUpdate(row: IInputRow): Boolean
            = addOrUpdate(row.keys, row.values)
    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean

    fun add(key: IDimensionKeys, values: IMeasureValues)
    fun update(rowIndex: Long, values: IMeasureValues)

    fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues)
    fun update(partionId: Int, rowIndex: Int, values: IMeasureValues)

    fun force()

    val writeLockTime: Long
    val transactionId: Long
}
