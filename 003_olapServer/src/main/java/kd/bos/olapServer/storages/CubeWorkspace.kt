/*
 * Opens a cube's metadata from a directory, builds the Cube model from it, and hands storage,
 * writing, querying, row counts and transactions to a proxy chosen by whether partitioning is
 * enabled. The current model sits in a volatile field and is rebuilt by onMetadataUpdated, which
 * replaces and closes the proxy only when the partitioning flag changes. The metadata lock is
 * taken once from the first proxy and is used by gc and close. Plugins share one context wrapping
 * this workspace, and gc raises the collecting event after the proxy has collected.
 */
package kd.bos.olapServer.storages

import java.security.MessageDigest

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.monitorReports.HealthReportContainer
import kd.bos.olapServer.replication.CubeRedoQueue
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.transactions.TransactionManager

class CubeWorkspace(private val path: String, val cubeId: Int = -1) {
    /**
     * Read once at construction and kept open until close; every metadata rebuild comes from this
     * same database.
     */
    private val _metadataBase = IMetadataDatabase.readFrom(path)
    private val pluginContext = CubeWorkspacePluginContext(this)
    val plugins = PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>(pluginContext)

    val metadata: Cube
        get() = _metadata

    /**
     * Volatile so readers of metadata see the model swapped in by onMetadataUpdated; it must be
     * declared before the proxy, because createProxy reads its partitioning flag during
     * construction.
     */
    @Volatile
    private var _metadata = _metadataBase.build()

    val accessStrategies = AccessStrategyCollection()
    val healthReports = HealthReportContainer(accessStrategies)

    private var _cubeWorkspaceProxy: ICubeWorkspaceProxy = createProxy()
    /**
     * Created from the initial proxy and kept even after onMetadataUpdated swaps proxies.
     */
    val metadataLock = _cubeWorkspaceProxy.createMetadataLock()

    val replayRedo = CubeRedoQueue()

    // =================================================================================================================
    private fun createProxy(): ICubeWorkspaceProxy
            = if(_metadata.enabledPartition)
                PartitionCubeWorkspaceProxy(this, _metadataBase, path)
            else
                BasicCubeWorkspaceProxy(this, _metadataBase, path)

    val subWorkspaces: Iterator<AbstractCubeWorkspace>
        get() = _cubeWorkspaceProxy.subWorkspaces

    // =================================================================================================================
    val metadataStorage: ICubeMetadataStorage
        get() = _cubeWorkspaceProxy.metadataStorage

    // =================================================================================================================
    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>? = null): IInputRowWriter
            = _cubeWorkspaceProxy.createWriter(strategy)

    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession
            = _cubeWorkspaceProxy.createQuerySession(query, isParallel)

    val rowCount: Long
        get() = _cubeWorkspaceProxy.rowCount

    val transactionManager: TransactionManager
        get() = _cubeWorkspaceProxy.transactionManager

    // =================================================================================================================
    val md5: ByteArray
        get() {
            // A new digest per call, so concurrent reads of md5 share no state; it hashes the
            // decimal text of cubeId and then the cube name, both as UTF-8.
            val md = MessageDigest.getInstance("MD5")
            val s = cubeId.toString()
            md.update(s.toByteArray(Charsets.UTF_8))
            md.update(_metadata.name.toByteArray(Charsets.UTF_8))
            return md.digest()
        }

    // =================================================================================================================
    fun onMetadataUpdated() {
        val newMetadata = _metadataBase.build()
        // Checked before any field changes, so a rename throws IllegalArgumentException and leaves
        // the workspace on its old metadata and proxy.
        require(newMetadata.name == _metadata.name)
        val oldEnabledPartition = _metadata.enabledPartition
        val newEnabledPartition = newMetadata.enabledPartition
        _metadata = newMetadata

        // With the same flag, the current proxy adapts itself and returns the proxy to keep;
        // otherwise a proxy of the other kind is built first and only then is the old one closed.
        _cubeWorkspaceProxy = when {
            oldEnabledPartition == newEnabledPartition ->
                _cubeWorkspaceProxy.onMetadataUpdated(newMetadata)
            else -> {
                // Relies on _metadata having been assigned above, so the new proxy matches the new
                // partitioning flag.
                val proxy = createProxy()
                _cubeWorkspaceProxy.close()
                proxy
            }
        }
    }

    // =================================================================================================================
    fun gc() {
        _cubeWorkspaceProxy.gc(metadataLock)
        collecting(pluginContext, EventArgs.Default)
    }

    // =================================================================================================================
    // events
    val inputRowWriterCreating = EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>()

    // =================================================================================================================
    val collecting = EventHandlerList<CubeWorkspacePluginContext, EventArgs>()

    // =================================================================================================================
    // dispose
    @Volatile
    var isClosed = false
        private set

    /**
     * The unlocked check makes repeat calls cheap; the check under the write lock ensures only one
     * caller closes the proxy, metadata database and plugins, with isClosed set last.
     */
    fun close() {
        if(isClosed)
            return

        metadataLock.enterWrite {
            if(!isClosed) {
                _cubeWorkspaceProxy.close()
                _metadataBase.close()
                plugins.close()
                isClosed = true
            }
        }
    }
}
