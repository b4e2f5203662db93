/*
 * Adapts one BasicCubeWorkspace on a path to ICubeWorkspaceProxy for its owning CubeWorkspace. At
 * construction it creates that workspace, a transaction manager on the same path and a metadata
 * storage wrapper. Writers get a fresh transaction together with the workspace's data lock, query
 * sessions read the workspace directly, and gc, close and metadata updates are passed straight
 * through.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.selects.BasicQuerySession
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.transactions.TransactionManager

class BasicCubeWorkspaceProxy(private val owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String) : ICubeWorkspaceProxy {
    private val _realWorkspace: BasicCubeWorkspace
    private val _tranManager: TransactionManager
    override val metadataStorage: ICubeMetadataStorage

    private val metadata: Cube
        get() = this.owner.metadata

    /**
     * Always yields exactly one sub-workspace, the wrapped one.
     */
    override val subWorkspaces: Iterator<AbstractCubeWorkspace>
        get() = arrayOf(this._realWorkspace).iterator()

    override val transactionManager: TransactionManager
        get() {
            return this._tranManager
        }

    /**
     * The workspace's Int row count is widened to the interface's Long.
     */
    override val rowCount: Long
        get() = this._realWorkspace.rowCount.toLong()

    init {
        this._realWorkspace = BasicCubeWorkspace(owner.metadata, path)
        this._tranManager = TransactionManager.createTransactionManager(path)
        this.metadataStorage = BasicCubeMetadataStorage(metadataBase, this._realWorkspace)
    }

    override fun gc(metadataLock: ICubeMetadataLock) {
        this._realWorkspace.gc(metadataLock)
    }

    override fun close() {
        this._realWorkspace.close()
    }

    /**
     * Each call returns a new, separate CubeMetadataLock.
     */
    override fun createMetadataLock(): ICubeMetadataLock {
        return CubeMetadataLock()
    }

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter {
        // Each writer begins its own transaction when it is created; the strategy may be null and
        // is passed on unchanged.
        return BasicInputRowWriter(this.owner, this._realWorkspace, this._tranManager.beginTransaction(), strategy, this._realWorkspace.dataLock)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return BasicQuerySession(this._realWorkspace, query, isParallel)
    }

    /**
     * Updates the wrapped workspace in place and returns this same proxy, so references already
     * held by callers stay valid.
     */
    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        this._realWorkspace.onMetadataUpdated(newMetadata)
        return this
    }

    /**
     * 元数据库操作委托给原元数据库，元数据事件转发给实际工作区的元数据存储.
     */
    private class BasicCubeMetadataStorage(private val _metadataBase: IMetadataDatabase,
                                           private val _realCubeWorkspace: AbstractCubeWorkspace) : ICubeMetadataStorage, IMetadataDatabase by _metadataBase {

        /**
         * All IMetadataDatabase calls go to the given database, while events go to the workspace's
         * metadata storage. That storage is looked up on each call, so the one installed by the
         * latest metadata update receives the event.
         */
        override fun invokeEvent(event: MetadataEvent) {
            this._realCubeWorkspace.metadataStorage.invokeEvent(event)
        }
    }
}
