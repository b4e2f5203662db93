/*
 * Serves as the entry point of an OLAP server: it loads one OlapWorkspace from the metadata under
 * rootPath and routes backup, recovery, query, write, computing, function and metadata commands to
 * their executors. Most cube commands follow the same order. They resolve the session's cube
 * workspace, check the action against the server and cube access strategies, attach a fresh
 * CommandContext to the session and push it onto OlapContext, and run the executor inside the
 * cube's metadata read lock. A finally block then records the end state and pops the context.
 * Whole-server backup, recovery and replication status go through the ReplicationManager
 * singleton, which initReplication sets up with this workspace, and close shuts that down before
 * the workspace. Cube properties are served from an in-memory map that is cleared once 1200
 * seconds have passed since its recorded load time.
 */
package kd.bos.olapServer.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.backup.BackupCommandExecutor
import kd.bos.olapServer.backup.RecoveryCommandExecutor
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.function.FunctionCommandExecutor
import kd.bos.olapServer.function.FunctionDefine
import kd.bos.olapServer.function.FunctionInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.query.SelectCommandExecutor
import kd.bos.olapServer.replication.BackupType
import kd.bos.olapServer.replication.BackupUtil
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.security.OlapActions
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.SaveCommandExecutor
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.PluginCollection

import java.io.Closeable

/// Olap的核心类，主要用于对外的一些接口

class OlapServer(private val rootPath: String,
                 startGC: Boolean = false,
                 gcTimePeriod: Long = -1L) : Closeable {

    /**
     * Assigned exactly once in the init block and shared by every command and by healthReports.
     */
    internal val olapWorkspace: OlapWorkspace

    init {
        // Builds the workspace from the metadata read at rootPath; GC is started only on request,
        // with gcTimePeriod passed through unchanged.
        olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(rootPath), rootPath)
        if (startGC) {
            olapWorkspace.startGC(gcTimePeriod)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this line must stay
     * below the init block, where olapWorkspace is assigned.
     */
    val healthReports = OlapHealthReportContainer(olapWorkspace)

    /**
     * Always checks the server-level strategies. The cube-level check runs only when a cube
     * workspace is given and it has strategies, so passing null checks server-level permission
     * alone.
     */
    private fun verify(cubeWorkspace: CubeWorkspace?, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        if (cubeWorkspace != null) {
            cubeWorkspace.accessStrategies?.verify(action)
        }
    }

    fun initReplication(confPath: String? = null, context: ReplicationContext) {
        ReplicationManager.init(olapWorkspace, confPath, context)
    }

    // 备份指定的cube
    fun backup(backupCommandInfo: BackupCommandInfo, session: OlapSession, outputStream: OutputStream) {
        // getCubeWorkspace is used for a cube that must already exist, unlike the tryGet calls
        // used for metadata updates and lookups.
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionCubeBackup)
        val executor = BackupCommandExecutor(backupCommandInfo, cubeWorkspace, outputStream, rootPath)
        executor.run()
    }

    // 恢复指定的cube
    fun recovery(command: RecoveryCommandInfo, session: OlapSession, webInputStream: InputStream) {
        val cubeName = command.cubeName
        // 权限校验
        verify(null, OlapActions.ActionCubeRecovery)
        val executor = RecoveryCommandExecutor(olapWorkspace, command, cubeName, rootPath, webInputStream)
        executor.run()
    }

    fun backupOlap(type: BackupType) {
        // 权限校验
        verify(null, OlapActions.ActionTotalBackup)
        ReplicationManager.backupOlap(type)
    }

    fun recoveryOlap(backupPath: String) {
        // 权限校验
        verify(null, OlapActions.ActionTotalRecovery)
        ReplicationManager.recoveryOlap(backupPath)
    }

    fun getBackupRecords(): List<String> {
        // An empty backup path yields an empty list without constructing a BackupUtil.
        val backupPath = ReplicationManager.getBackupPath()
        if (backupPath.isEmpty())
            return emptyList()
        return BackupUtil(backupPath, false).getBackupRecords()
    }

    // 对指定的cube进行查询
    fun query(selectCommand: SelectCommandInfo, session: OlapSession): String {
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionQuery)
        // The context is stored on the session before it is pushed, so the session refers to this
        // command's context for as long as it runs.
        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            // The result is returned from inside the read-lock lambda.
            // ByteArrayOutputStream.toString() with no argument decodes using the platform default
            // charset.
            return cubeWorkspace.metadataLock.enterRead {
                val executor = SelectCommandExecutor(selectCommand, olapWorkspace, cubeWorkspace)
                ByteArrayOutputStream().use {
                    executor.buildResult(it)
                    it.toString()
                }
            }
        } finally {
            // Runs even when verification succeeded but locking or execution threw, so the context
            // always gets an end state and is popped.
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    /**
     * Streams the result straight into the caller's stream without buffering; the stream is not
     * closed here.
     */
    fun queryStream(selectCommand: SelectCommandInfo, session: OlapSession, outStream: OutputStream) {
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionQuery)
        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            cubeWorkspace.metadataLock.enterRead {
                val executor = SelectCommandExecutor(selectCommand, olapWorkspace, cubeWorkspace)
                executor.buildResult(outStream)
            }
        } finally {
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    fun query(selectCommand: SelectCommandInfo, session: OlapSession, consumer: (Array<Any?>) -> Unit) {
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionQuery)
        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            // buildResult runs inside enterRead, so every consumer call made while building the
            // result happens with the read lock held, and a slow consumer extends the lock hold.
            cubeWorkspace.metadataLock.enterRead {
                val executor = SelectCommandExecutor(selectCommand, olapWorkspace, cubeWorkspace)
                executor.buildResult(consumer)
            }
        } finally {
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    // 执行函数
    fun executeFunction(functionCommandInfo: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        // No permission check or CommandContext here; a cube workspace is resolved only when the
        // session names a cube, otherwise the executor gets null.
        var cubeWorkspace: CubeWorkspace? = null
        if (session.cubeName.isNotEmpty())
            cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        val executor = FunctionCommandExecutor(functionCommandInfo, olapWorkspace, cubeWorkspace)
        return executor.execute()
    }

    // 处理数据提交
    fun write(saveInfo: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionWrite)
        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            // Timestamps taken before and after acquiring the lock let the time spent waiting for
            // it be told apart from execution time.
            cmdContext.setTimeState(CommandExecuteState.waitingQueryLock)
            // Writes take the metadata lock in read mode, the same mode queries use.
            cubeWorkspace.metadataLock.enterRead {
                cmdContext.setTimeState(CommandExecuteState.enterQueryLock)
                val executor = SaveCommandExecutor(cubeWorkspace, saveInfo, reader)
                executor.write()
            }
        } finally {
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    /**
     * Same flow as the reader-based write, but rows come from an iterator of value arrays.
     */
    fun write(saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any>>, session: OlapSession) {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionWrite)
        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            cmdContext.setTimeState(CommandExecuteState.waitingQueryLock)
            cubeWorkspace.metadataLock.enterRead {
                cmdContext.setTimeState(CommandExecuteState.enterQueryLock)
                val executor = SaveCommandExecutor(cubeWorkspace, saveInfo, dataValuesList)
                executor.write()
            }
        } finally {
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    //数据计算
    fun computing(computingCommand: ComputingCommandInfo, session: OlapSession) {
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, OlapActions.ActionCompute)

        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            cubeWorkspace.metadataLock.enterRead {
                val executor = ComputingCommandExecutor(computingCommand, olapWorkspace, cubeWorkspace)
                executor.run()
            }
        } finally {
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    /**
     * Captures the shared verify, context and push/pop sequence for any action. Unlike the
     * explicit methods, it does not enter the metadata lock; the action receives the cube
     * workspace and context to do that itself.
     */
    private inline fun <R> executeCommand(
            session: OlapSession, actionCode: OlapActions, action: (CubeWorkspace, CommandContext) -> R): R {
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(session.cubeName)
        // 权限校验
        verify(cubeWorkspace, actionCode)

        val cmdContext = CommandContext()
        session.context = cmdContext
        try {
            OlapContext.push(cmdContext)
            return action(cubeWorkspace, cmdContext)
        } finally {
            cmdContext.setEndState()
            OlapContext.pop(cmdContext)
        }
    }

    //修改元数据
    fun updateMetadata(metadataCommand: MetadataCommandInfo, session: OlapSession) {
        // 权限校验
        val cubeWorkspace = this.olapWorkspace.tryGet(session.cubeName)
        // tryGet allows the session's cube to be absent; with a null workspace only the
        // server-level permission is checked.
        verify(cubeWorkspace, OlapActions.ActionMetadataUpdate)

        val cmdContext = CommandContext()
        session.context = cmdContext
        // The context is handed to the executor directly instead of being pushed onto OlapContext.
        val executor = MetadataCommandExecutor(metadataCommand, olapWorkspace, session.cubeName, cmdContext)
        executor.run()
        cmdContext.setEndState()
    }

    fun getPlugins(): PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext> = olapWorkspace.plugins

    override fun close() {
        // Replication is closed before the workspace it was initialized with.
        ReplicationManager.close()
        olapWorkspace.close()
    }

    fun switchToMaster() {
    }

    fun getReplicationStatus(): ReplicationStatus {
        return ReplicationManager.status
    }

    fun getReplicationDisplayInfo(): HashMap<String, Any> {
        // The master branch is checked first, so if both flags were set the master's info would be
        // returned; with neither set, the result is an empty map.
        return when {
            ReplicationManager.enableMaster -> {
                ReplicationManager.master.getDisplayInfo()
            }
            ReplicationManager.enableSlave -> {
                ReplicationManager.slave.getDisplayInfo()
            }
            else -> {
                hashMapOf()
            }
        }
    }

    fun getCubes(): List<String> = this.olapWorkspace.metadata.cubes.map { it.name }

    fun getCubeMetadata(cubeName: String): String {
        // Returns an empty string when the cube is not found.
        return this.olapWorkspace.tryGet(cubeName)?.metadata?.toJsonV1() ?: ""
    }

    fun getMembers(cubeName: String, dimName: String): Sequence<Map<String, String>> {
        // Any missing link, either the cube or the dimension, yields an empty sequence. Otherwise
        // each member becomes a one-entry map keyed "name", produced lazily as the sequence is
        // consumed.
        return this.olapWorkspace.tryGet(cubeName)
                ?.metadata
                ?.dimensions?.get(dimName)
                ?.members
                ?.asSequence()
                ?.map { mapOf("name" to it.name) } ?: emptySequence()
    }

    // 获取某个cube的行数
    fun getRowCount(cubeName: String): Long {
        // Row count of the cube's workspace, looked up with getCubeWorkspace.
        return this.olapWorkspace.getCubeWorkspace(cubeName).rowCount
    }

    // 获取transaction的版本号
    fun getTransactionVersion(cubeName: String): Long {
        return this.olapWorkspace.getTransactionVersion(cubeName)
    }

    // cache cube properties for 20 minutes
    private var _lastLoadCubeProperties = Instant.now()
    private val _cachedCubeProperties = ConcurrentHashMap<String, Map<String, String>>()

    // 缓存Cube的属性
    fun getCubeProperties(cubeName: String): Map<String, String> {
        // 1200 seconds is the 20 minutes in the comment above. For example, with a load time of
        // 10:00:00, a call at 10:20:01 clears the whole map before the lookup.
        if (_lastLoadCubeProperties.plusSeconds(1200).isBefore(Instant.now())) {
            // clear cache
            _cachedCubeProperties.clear()
        }

        // On a cache miss the properties are built by loadCubeProperties.
        return _cachedCubeProperties[cubeName] ?: loadCubeProperties(cubeName)
    }

    private fun loadCubeProperties(cubeName: String): Map<String, String> {
        // The map starts with "name" mapped to the cube name, so a missing cube still yields a
        // one-entry map; a cube property also called "name" overwrites that entry.
        val pairs = hashMapOf("name" to cubeName)
        try {
            val cube = this.olapWorkspace.tryGet(cubeName)?.metadata
            if (cube != null) {
                for ((property, value) in cube.properties) {
                    pairs[property] = value
                }
            }
        } catch (ex: Exception) {
            // keep the properties read so far in the cache
            _cachedCubeProperties[cubeName] = pairs
        }
        // The same map instance is returned on both the normal and the exception path.
        return pairs
    }

    fun getFunctionInfo(name: String): FunctionInfo = olapWorkspace.functions.getFunctionInfo(name)

    fun getFunctionDefines(): Iterable<FunctionDefine> = olapWorkspace.functions.getFunctionDefines()

    fun checkExecuteByFreeSpace() {
        // Delegates the free-space check entirely to the workspace.
        olapWorkspace.checkExecuteByFreeSpace()
    }
}
