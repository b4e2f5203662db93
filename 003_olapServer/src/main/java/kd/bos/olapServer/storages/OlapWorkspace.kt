package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File
import java.nio.file.Paths
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.timer

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.function.FunctionManager
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.IdGenerator
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.monitorReports.HealthReportContainer
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import org.slf4j.LoggerFactory

/**
 * The database under rootPath: the cube list of index.json, and a CubeWorkspace for each cube,
 * loaded from rootPath/<cube name> on first use and kept until the cube is dropped or this
 * workspace is closed.
 */
class OlapWorkspace(metadata: OlapMetadata, val rootPath: String) : Closeable {

    /**
     * Replaced when a cube is created or dropped, and by a total recovery.
     */
    @Volatile
    var metadata: OlapMetadata = metadata
        private set

    /**
     * Loaded cube workspaces by their stored cube name.
     */
    private val _workspaces = ConcurrentHashMap<String, CubeWorkspace>()

    private val _idGenerator = IdGenerator(rootPath)

    val lockManager = OlapLockManager()

    val accessStrategies = AccessStrategyCollection()
    val healthReports = HealthReportContainer(accessStrategies)

    val functions: FunctionManager = FunctionManager.createDefault()

    private val pluginContext = OlapWorkspacePluginContext(this)
    val plugins = PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>(pluginContext)

    /**
     * Temporary buffers of queries and computing, kept in native memory.
     */
    val tempPool = ByteBufferResourcePool()

    // =================================================================================================================
    // events
    val cubeWorkspaceLoading = EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>()

    val collecting = EventHandlerList<OlapWorkspacePluginContext, EventArgs>()

    init {
        lockManager.markIsFormal(metadata.cubes)
    }

    // =================================================================================================================
    // cube workspaces
    val loadedWorkspaces: Collection<CubeWorkspace>
        get() = _workspaces.values

    /**
     * Returns null when the metadata has no cube of that name; the name matches without regard
     * to case.
     */
    fun tryGet(cubeName: String): CubeWorkspace? {
        val entry = metadata.cubes.tryGet(cubeName) ?: return null
        return _workspaces[entry.name] ?: load(entry)
    }

    fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        return tryGet(cubeName) ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
    }

    fun getCubeWorkspaceByCubeId(cubeId: Int): CubeWorkspace {
        return getCubeWorkspace(metadata.cubes.getCubeNameById(cubeId))
    }

    /**
     * Loads under the map's monitor, so each cube gets one workspace. Plugins see the new
     * workspace through cubeWorkspaceLoading before anyone else gets it.
     */
    private fun load(entry: CubeEntry): CubeWorkspace {
        synchronized(_workspaces) {
            _workspaces[entry.name]?.let { return it }
            val workspace = CubeWorkspace(Paths.get(rootPath, entry.name).toString(), entry.id)
            try {
                cubeWorkspaceLoading(pluginContext, CubeWorkspaceEventArgs(workspace.plugins.context))
            } catch (ex: Throwable) {
                workspace.close()
                throw ex
            }
            _workspaces[entry.name] = workspace
            return workspace
        }
    }

    fun assignNextId(): Int = _idGenerator.assignNextId()

    /**
     * Called after a metadata command has saved its change. Creating or dropping a cube re-reads
     * index.json, a dropped cube's workspace is closed, and any other change rebuilds the cube's
     * workspace, when it is loaded, from its stored metadata.
     */
    fun updateMetadata(action: CommandTypes, cubeName: String) {
        when (action) {
            CommandTypes.create -> reloadMetadata()
            CommandTypes.drop -> {
                reloadMetadata()
                synchronized(_workspaces) {
                    val key = _workspaces.keys.firstOrNull { it.equals(cubeName, true) }
                    key?.let { _workspaces.remove(it) }
                }?.close()
            }
            else -> metadata.cubes.tryGet(cubeName)?.let { _workspaces[it.name] }?.onMetadataUpdated()
        }
    }

    private fun reloadMetadata() {
        val newMetadata = OlapMetadata.ReadFrom(rootPath)
        metadata = newMetadata
        lockManager.markIsFormal(newMetadata.cubes)
    }

    /**
     * The last transaction id handed out by the cube's transaction manager.
     */
    fun getTransactionVersion(cubeName: String): Long {
        return getCubeWorkspace(cubeName).transactionManager.lastCommittedTransactionId
    }

    /**
     * True when no loaded cube is being read, written or changed.
     */
    fun isFree(): Boolean {
        return _workspaces.values.none { it.metadataLock.hasHolder() }
    }

    /**
     * Throws when the disk of rootPath has less than minFreeSpace left.
     */
    fun checkExecuteByFreeSpace() {
        val freeSpace = File(rootPath).usableSpace
        if (freeSpace < minFreeSpace) {
            throw Res.getRuntimeException(Res.notEnoughDiskSpace, "${freeSpace / 1024 / 1024}MB",
                    "${minFreeSpace / 1024 / 1024}MB")
        }
    }

    // =================================================================================================================
    // total backup and recovery
    /**
     * Copies each cube's folder into backupPath, under the cube's metadata write lock so that no
     * write runs during its copy. index.json is left to the caller.
     */
    fun backupOlap(backupPath: String) {
        lockManager.enterRead {
            for (entry in metadata.cubes) {
                getCubeWorkspace(entry.name).metadataLock.enterWrite {
                    Paths.get(rootPath, entry.name).toFile().copyRecursively(Paths.get(backupPath, entry.name).toFile())
                }
            }
        }
    }

    /**
     * Replaces every cube by those of the total backup in backupPath, index.json included. The
     * loaded workspaces are closed first and are loaded again from the restored files.
     */
    fun recoveryOlap(backupPath: String) {
        lockManager.enterWrite {
            val backupMetadata = OlapMetadata.ReadFrom(backupPath)
            closeWorkspaces()
            for (entry in metadata.cubes) {
                FileTools.deleteDir(Paths.get(rootPath, entry.name).toFile())
            }
            for (entry in backupMetadata.cubes) {
                Paths.get(backupPath, entry.name).toFile().copyRecursively(Paths.get(rootPath, entry.name).toFile(), true)
            }
            Paths.get(backupPath, "index.json").toFile().copyTo(Paths.get(rootPath, "index.json").toFile(), true)
            reloadMetadata()
        }
    }

    // =================================================================================================================
    // gc
    private var _gcTimer: Timer? = null

    /**
     * Runs gc every gcTimePeriod milliseconds on a daemon thread, or every 10 seconds when the
     * period is not positive.
     */
    @Synchronized
    fun startGC(gcTimePeriod: Long) {
        if (_gcTimer != null)
            return
        val period = if (gcTimePeriod > 0) gcTimePeriod else DefaultGCTimePeriod
        _gcTimer = timer("OlapWorkspace-GC", true, period, period) { gc() }
    }

    /**
     * Frees idle resources of each loaded cube, then raises collecting.
     */
    private fun gc() {
        for (workspace in _workspaces.values) {
            try {
                if (!workspace.isClosed)
                    workspace.gc()
            } catch (ex: Throwable) {
                logger.error("gc of cube ${workspace.cubeId} failed", ex)
            }
        }
        try {
            collecting(pluginContext, EventArgs.Default)
        } catch (ex: Throwable) {
            logger.error("gc failed", ex)
        }
    }

    // =================================================================================================================
    // dispose
    @Volatile
    private var _isClosed = false

    private fun closeWorkspaces() {
        synchronized(_workspaces) {
            for (workspace in _workspaces.values) {
                workspace.close()
            }
            _workspaces.clear()
        }
    }

    @Synchronized
    override fun close() {
        if (_isClosed)
            return
        _isClosed = true
        _gcTimer?.cancel()
        closeWorkspaces()
        plugins.close()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(OlapWorkspace::class.java)

        private const val DefaultGCTimePeriod = 10_000L

        /**
         * Below this much free disk space no command is executed.
         */
        private const val minFreeSpace = 1024L * 1024 * 1024
    }
}
