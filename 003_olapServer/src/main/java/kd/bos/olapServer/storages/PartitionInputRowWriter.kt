/*
 * Routes incoming rows of a partitioned cube to the row list of the partition each key belongs to,
 * all within one transaction. Only one partition is open at a time. Switching partitions flushes
 * the previous row list and observer, releases its write lock and takes the new partition's write
 * lock, timing the wait. Rows are stored through currentMarkKey, which wraps the caller's key
 * against the partition's own metadata. force flushes everything and commits; close releases the
 * lock and rolls back a transaction that is still active.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.transactions.ITransaction
import kd.bos.olapServer.transactions.TransactionState
import kotlin.system.measureNanoTime

class PartitionInputRowWriter(
	cubeWorkspace: CubeWorkspace,
	_tran: ITransaction,
	strategy: IAddOrUpdateStrategy<IMeasureValues>?,
	subCubeWorkspaces: Array<PartitionCubeWorkspace>,
) : IInputRowWriter {
	private val cubeWorkspace: CubeWorkspace
	private val _strategy: IAddOrUpdateStrategy<IMeasureValues>?

	// SubCube的写事务实例
	private val _tran: ITransaction
	private val creatingEventArgs: InputRowWriterCreatingEventArgs
	private val subCubeWorkspaces: Array<PartitionCubeWorkspace>

	// 追踪写锁耗时
	private var _lockTime: Long = 0

	// 当前写锁实例
	private var currentLock: Closeable? = null

	// 当前行集
	private var currentInputRowList: InputRowList? = null

	// 当前的分区位置
	private var currentPartitionPosition = -1

	// 当前维度键集对应行的元数据
	private var currentObserver: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>? = null

	// 当前的通过SubCube默认维度键集构造的起始SubCube维度键集，与当前行集对应
	private var currentMarkKey: MarkDimensionKeys

	// 当前行集的更新次数
	private var currentWriteCount = 0

	private val metadata: Cube
		get() = cubeWorkspace.metadata

	override val strategy: IAddOrUpdateStrategy<IMeasureValues>? get() {
		return _strategy
	}

	private fun getSubInputRowList(key: IDimensionKeys): InputRowList {

		// 通过当前维度键集分析出当前数据在哪个分区
		val partitionPosition: Int = cubeWorkspace.metadata.partition.getPartitionPosition(key)
		val subInputRowList = getSubInputRowList(partitionPosition)
		// This is set after the lookup because a partition switch replaces currentMarkKey; a value
		// assigned earlier would be left on the discarded instance.
		currentMarkKey.baseKeys = key
		return subInputRowList
	}

	private fun getSubInputRowList(partitionPosition: Int): InputRowList {
		/**
		 * 当前没有行集，
		 * 或当前行集对应的分区号不是现在要返回的新分区号
		 */
		var list: InputRowList
		if (partitionPosition != currentPartitionPosition || currentInputRowList == null) {
			val newSubCubeWorkspace = switchLock(partitionPosition, currentInputRowList)

			// 当前的分区位置
			currentPartitionPosition = partitionPosition

			// 记录当前版本维度键集对应行的元数据
			currentObserver = creatingEventArgs.createCubeDataObserver(
				cubeWorkspace.cubeId, partitionPosition, _tran.version.id
			)

			// 当前的通过SubCube默认维度键集构造的起点SubCube维度键集，与当前行集对应
			currentMarkKey = MarkDimensionKeys(newSubCubeWorkspace.metadata, EmptyDimensionKeys)
			list = newSubCubeWorkspace.inputRowList
			currentInputRowList = list
		} else {
			list = currentInputRowList!!
		}
		// After every 500000 writes to the same partition, the data is forced and the write lock
		// is released and taken again. switchLock resets the count, so at most 500000 writes pass
		// between flushes.
		currentWriteCount++
		if (currentWriteCount >= 500000) {
			switchLock(partitionPosition, list)
		}
		return list
	}

	private fun switchLock(partitionPosition: Int, inputRowList: InputRowList?): PartitionCubeWorkspace {
		currentWriteCount = 0

		// 强制持久化以前的数据
		if (inputRowList != null) {
			inputRowList.force()
		}
		currentObserver?.onForce()

		// 释放以前的锁
		if (currentLock != null) {
			currentLock!!.close()
		}
		val newSubCubeWorkspace = subCubeWorkspaces[partitionPosition]
		// Adds the nanoseconds spent acquiring each write lock to a running total that
		// writeLockTime reports.
		_lockTime += measureNanoTime {
			currentLock = newSubCubeWorkspace.dataLock.writeLock
		}
		return newSubCubeWorkspace
	}

	override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
		// Returns true only when the row list's addOrUpdate result is negative.
		return getSubInputRowList(key).addOrUpdate(
			currentMarkKey,
			value,
			_strategy,
			currentObserver
		) < 0
	}

	override fun add(key: IDimensionKeys, values: IMeasureValues) {
		val subInputRowList = getSubInputRowList(key)
		val index: Int = subInputRowList.add(currentMarkKey, values)
		currentObserver?.onAdded(index, key, values)
	}

	override fun update(rowIndex: Long, values: IMeasureValues) {
		val index: Int
		val key: IDimensionKeys?
		index = RowIndexUtil.getPartitionRowIndex(rowIndex)
		key = getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex)).update(index, values)
		currentObserver?.onUpdated(index, key, values)
	}

	override fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues) {
		// Unlike add(key, values), this passes the key to the list as it is, without
		// currentMarkKey, and notifies no observer.
		getSubInputRowList(partionId).add(key, values)
	}

	override fun update(partionId: Int, rowIndex: Int, values: IMeasureValues) {
		getSubInputRowList(partionId).update(rowIndex, values)
	}

	override fun force() {
		// 强制持久化以前的数据
		if (currentInputRowList != null) {
			currentInputRowList!!.force()
		}
		currentObserver?.onForce()
		creatingEventArgs.onForce()
		// The transaction is committed only after the row list, the observer and the plugin event
		// args have all been flushed.
		_tran.commit()
	}

	override fun close() {
		if (currentLock != null) {
			currentLock!!.close()
		}
		// If close is reached without a completed force, the transaction is still active, so its
		// writes are rolled back.
		if (_tran.state == TransactionState.Active) {
			_tran.rollback()
		}
	}

	override val writeLockTime: Long get() {
		return _lockTime
	}

	override val transactionId: Long get() {
		return _tran.version.id
	}

	init {
		this.cubeWorkspace = cubeWorkspace
		_strategy = strategy
		this._tran = _tran
		this.subCubeWorkspaces = subCubeWorkspaces
		// This placeholder is built from the whole cube's metadata; the first partition switch
		// replaces it with one built for that partition.
		currentMarkKey = MarkDimensionKeys(metadata, EmptyDimensionKeys)
		creatingEventArgs = InputRowWriterCreatingEventArgs()
		// Plugins receive the event args before any row is written. The observers created on each
		// partition switch come from these args.
		cubeWorkspace.inputRowWriterCreating.invoke(cubeWorkspace.plugins.context, creatingEventArgs)
	}
}
