package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.transactions.TransactionManager

/**
 * The storage behind a CubeWorkspace: one workspace, or one per partition.
 */
interface ICubeWorkspaceProxy : Closeable {
    val metadataStorage: ICubeMetadataStorage

    val subWorkspaces: Iterator<AbstractCubeWorkspace>

    val transactionManager: TransactionManager

    val rowCount: Long

    fun createMetadataLock(): ICubeMetadataLock

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter

    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession

    fun gc(metadataLock: ICubeMetadataLock)

    /**
     * Returns the proxy to use from now on: this one updated in place, or a new one.
     */
    fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy
}
