/*
 * Manages a partitioned cube as one PartitionCubeWorkspace per partition item of the owner's
 * metadata. Each sub-workspace is stored under a subdirectory of path named by the item's key.
 * Writers and query sessions receive the same array of sub-workspaces and handle the partitions
 * themselves, while row counts, gc and close are passed on to every sub-workspace. A metadata
 * update leaves this proxy unchanged: it builds a new proxy from reused and newly created
 * sub-workspaces, and callers must switch to the returned instance.
 */
package kd.bos.olapServer.storages

import java.nio.file.Paths

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.ICubePartitionMetadata
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.PartitionQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.transactions.TransactionManager

class PartitionCubeWorkspaceProxy : ICubeWorkspaceProxy {
	private val _owner: CubeWorkspace
	private val path: String

	private val _subCubeWorkspaces: Array<PartitionCubeWorkspace>
	private val _metadataStorage: PartitionCubeMetadataStorage
	private val _tranManager: TransactionManager

	/**
	 * Builds the array in the order of allPartitionItems, so array index i is the partition
	 * position that writers and queries use to pick a sub-workspace. Each item gets its own
	 * sub-cube metadata.
	 */
	private fun loadPartitionCubeWorkspace(): Array<PartitionCubeWorkspace> {
		val metadata: Cube = _owner.metadata
		val partition: ICubePartitionMetadata = metadata.partition
		val partitionItemList: List<IPartitionItem> = partition.allPartitionItems
		return Array(partitionItemList.size) { i ->
			val partitionItem = partitionItemList[i]
			val subMetadata: Cube = metadata.getPartitionCubeMetadata(partitionItem)
			createPartitionCubeWorkspace(subMetadata, partitionItem)
		}
	}

	private fun createPartitionCubeWorkspace(
		subMetadata: Cube, partitionItem: IPartitionItem
	): PartitionCubeWorkspace {
		// For example, path /data/cube and key p1 give /data/cube/p1 on a Unix-style file system.
		val subPath = Paths.get(path, partitionItem.key).toString()
		return PartitionCubeWorkspace(subMetadata, subPath, partitionItem)
	}

	override fun createMetadataLock(): ICubeMetadataLock {
		return CubeMetadataLock()
	}

	override val metadataStorage: ICubeMetadataStorage get() {
		return _metadataStorage
	}

	override val transactionManager: TransactionManager get() {
		return _tranManager
	}

	override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter {
		// Each writer starts its own transaction from the shared manager. The writer commits it in
		// force or rolls it back in close.
		return PartitionInputRowWriter(_owner, _tranManager.beginTransaction(), strategy, _subCubeWorkspaces)
	}

	override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
		return PartitionQuerySession(_owner.metadata, query, _subCubeWorkspaces, isParallel)
	}

	override val rowCount: Long
		get() {
			var count: Long = 0
			for (it in _subCubeWorkspaces) {
				count += it.rowCount.toLong()
			}
			return count
		}

	override fun gc(metadataLock: ICubeMetadataLock) {
		for (it in _subCubeWorkspaces) {
			it.gc(metadataLock)
		}
	}

	override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
		// Indexes the current sub-workspaces by partition key, so partitions that survive the
		// update keep their open workspace and data. Entries are removed as they are reused, so
		// whatever remains has no matching item in the new metadata.
		val currentWorkspaceDict: MutableMap<String, PartitionCubeWorkspace> = HashMap()
		for (it in _subCubeWorkspaces) {
			val key: String = it.partitionItem.key
			currentWorkspaceDict[key] = it
		}
		val newPartitionItems: List<IPartitionItem> = newMetadata.partition.allPartitionItems
		val newSubCubeWorkspaces: Array<PartitionCubeWorkspace> =
			Array(newPartitionItems.size) { i ->
				val partitionItem: IPartitionItem = newPartitionItems[i]
				// A key that is absent from the old set, or repeated in the new list after its
				// first use, gets a freshly created workspace. Otherwise the existing workspace is
				// updated in place with its new sub-cube metadata.
				val workspace: PartitionCubeWorkspace = currentWorkspaceDict.remove(partitionItem.key)
					?: return@Array createPartitionCubeWorkspace(
						newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem
					)
				workspace.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem)
				workspace
			}
		// Partitions no longer present in the new metadata are closed
		for (it in currentWorkspaceDict.values) {
			it.close()
		}
		return PartitionCubeWorkspaceProxy(_owner, _metadataStorage.metadataBase, path, newSubCubeWorkspaces)
	}

	override val subWorkspaces: Iterator<AbstractCubeWorkspace> get() {
		return _subCubeWorkspaces.iterator()
	}

	override fun close() {
		for (it in _subCubeWorkspaces) {
			it.close()
		}
	}

	constructor(owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String) {
		_owner = owner
		this.path = path
		// This call must come after path is assigned, because loadPartitionCubeWorkspace reads it,
		// and before the metadata storage is built, because the storage takes the array.
		_subCubeWorkspaces = loadPartitionCubeWorkspace()
		_metadataStorage = PartitionCubeMetadataStorage(metadataBase, _subCubeWorkspaces)
		_tranManager = TransactionManager.createTransactionManager(path)
	}

	private constructor(
		owner: CubeWorkspace,
		metadataBase: IMetadataDatabase,
		path: String,
		newSubCubeWorkspaces: Array<PartitionCubeWorkspace>,
	) {
		_owner = owner
		this.path = path
		_subCubeWorkspaces = newSubCubeWorkspaces
		_metadataStorage = PartitionCubeMetadataStorage(metadataBase, _subCubeWorkspaces)
		_tranManager = TransactionManager.createTransactionManager(path)
	}
}
