/*
 * Coordinates this server's replication role as a single shared object: init reads replication.xml
 * and starts either a replication master or a slave over the workspace, and later calls can switch
 * between the two roles, run backups, replay redo and recover from a backup. The current
 * ReplicationStatus is held atomically, and each change through status or compareAndSetStatus
 * replaces the workspace's status access strategy. init must run before any status change, because
 * that swap dereferences the workspace. Backup and recovery claim the workspace by moving the
 * status with compare-and-set and restore it in a finally block.
 */
package kd.bos.olapServer.replication

import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer.security.IAccessStrategy
import kd.bos.olapServer.security.StatusAccessStrategy
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import org.slf4j.LoggerFactory
import java.net.NetworkInterface

object ReplicationManager {
    private val _olapLogger = LoggerFactory.getLogger("ReplicationLog")!!
    private var _master: IReplicationMaster? = null
    private var _slave: IReplicationSlave? = null
    /**
     * Throws if no master is running, so callers check enableMaster first; the same applies to
     * slave and enableSlave.
     */
    val master get() = _master!!
    val enableMaster get() = _master != null

    val slave get() = _slave!!
    val enableSlave get() = _slave != null
    private var _conf: ReplicationConf? = null
    private var _olap: OlapWorkspace? = null

    private val _status: AtomicReference<ReplicationStatus> = AtomicReference(ReplicationStatus.None)
    private var _statusStrategy: IAccessStrategy? = null
    var status: ReplicationStatus
        get() = _status.get()
        set(value) {
            _status.set(value)
            updateAccessStrategies(value)
        }

    /**
     * Synchronized so that concurrent status changes cannot interleave their remove and add steps
     * and leave two status strategies in the workspace.
     */
    @Synchronized
    private fun updateAccessStrategies(value: ReplicationStatus) {

        logger.status = value
        // The previous strategy is removed before the new one is added, so the workspace holds one
        // status strategy at a time.
        _statusStrategy?.let { _olap!!.accessStrategies.remove(it) }
        val newStatusStrategy = StatusAccessStrategy(value)
        _statusStrategy = newStatusStrategy
        _olap!!.accessStrategies.add(newStatusStrategy)

        logger.info { "set new status:$value" }
    }

    fun getLogger(): OlapLogger {
        return logger
    }

    /**
     * Returns false and leaves the access strategies untouched when the current status is not
     * expect.
     */
    fun compareAndSetStatus(expect: ReplicationStatus, update: ReplicationStatus): Boolean {
        var ret = _status.compareAndSet(expect, update)
        if (ret) {
            // 设置新的访问限制策略
            updateAccessStrategies(update)
        }
        return ret
    }

    var SwitchThread: Thread? = null
    private val disableCubes = CopyOnWriteArraySet<Int>()
    private var _context: ReplicationContext? = null

    /**
     * Built while the workspace reference is still null and the status is None; init assigns the
     * workspace to the logger later.
     */
    internal val logger: OlapLogger = OlapLogger(_olapLogger, _olap, status)

    fun init(olap: OlapWorkspace, confPath: String?, context: ReplicationContext) {
        _olap = olap
        logger.olapWorkspace = olap

        _context = context
        // If replication.xml is missing, init returns with neither role started, _conf stays null
        // and getBackupPath returns an empty string.
        var configFile = Paths.get(confPath, "replication.xml").toFile()
        if (!configFile.exists())
            return
        _conf = ReplicationConf.read(configFile)
        // Configuring both roles on one node is rejected: checkValid runs first, then init throws.
        if (_conf!!._master.masterReplication && _conf!!._slave.slaveReplication) {
            _conf!!.checkValid()
            throw Res.getRuntimeException(Res.ReplicationManagerException_2)
        }

        if (_conf!!._master.masterReplication) {
            _conf!!.checkValid()
            _master = ReplicationMaster(_conf!!, olap, context).also { it.start() }
        }

        if (_conf!!._slave.slaveReplication) {
            _slave = ReplicationSlave(_conf!!, olap, context).also { it.start() }
        }

    }

    fun getBackupPath(): String {
        if (_conf == null)
            return ""
        return _conf!!._node.backupPath
    }

    fun disableCube(cubeId: Int) {
        disableCubes.add(cubeId)
    }

    fun enableCube(cubeId: Int) {
        disableCubes.remove(cubeId)
    }

    fun isDisable(cubeId: Int): Boolean {
        // An entry of 0 disables every cube, and cube id -1 always counts as disabled. For
        // example, after disableCube(0), isDisable(5) is true even though 5 was never added.
        return disableCubes.contains(cubeId).or(disableCubes.contains(0)).or(cubeId == -1)
    }

    fun slaveToMaster() {
        _slave?.close()
        _slave = null
        _master = ReplicationMaster(_conf!!, _olap!!, _context!!).also { it.start() }
    }

    /**
     * The slave is assigned only after start succeeds. If all ten attempts fail, _slave stays null
     * and this node runs neither role.
     */
    fun masterToSlave() {
        _master?.close()
        _master = null
        var tempSlave = ReplicationSlave(_conf!!, _olap!!, _context!!)
        for (i in 1..10) {
            try {
                tempSlave.start()
                logger.info { "start成功" }
                _slave = tempSlave
                return
            } catch (e: Exception) {
                // Each failed attempt waits one second, so the ten tries take at least ten seconds
                // before giving up.
                Thread.sleep(1000)
                logger.warn { "第${i}次尝试连接新MASTER，失败" }
                if (i == 10) {
                    logger.error(e) { "主自动切换为从，失败" }
                    tempSlave.close()
                }
            }
        }

    }

    fun isVipHost(): Boolean {
        val e = NetworkInterface.getNetworkInterfaces()
        while (e.hasMoreElements()) {
            val item = e.nextElement()
            for (address in item.interfaceAddresses) {
                // Returns true on the first address on any interface whose text matches the
                // configured VIP.
                if (address.address.hostAddress == _conf!!._node.vip) {
                    if (_status.get() == ReplicationStatus.Slave)
                        logger.info { "VIP: ${address.address.hostAddress}, 状态：${this.status}" }
                    return true
                }
            }
        }
        return false
    }

    fun canSwitch(): Boolean {
        // A node running as master may switch only while the workspace reports itself free; a node
        // without a master can always switch.
        return if (enableMaster) _olap!!.isFree() else true
    }

    fun backupOlap(type: BackupType) {
        // The slave path is tried first. The finally block returns the status to Slave whether the
        // backup succeeds or throws.
        if (compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Backup)) {
            try {
                when (type) {
                    BackupType.Total -> _slave?.totalBackup()
                    BackupType.Increment -> _slave?.incrementBackup()
                    else -> {
                    }
                }
            } finally {
                compareAndSetStatus(ReplicationStatus.Backup, ReplicationStatus.Slave)
            }
            return
        }
        // checkCanTotalBackup runs before the master claims Backup status.
        if (_status.get() == ReplicationStatus.Master)
            _master?.checkCanTotalBackup()
        if (compareAndSetStatus(ReplicationStatus.Master, ReplicationStatus.Backup)) {
            try {
                when (type) {
                    BackupType.Total -> _master?.totalBackup()
                    BackupType.Increment -> _master?.incrementBackup()
                    else -> {
                    }
                }
            } finally {
                compareAndSetStatus(ReplicationStatus.Backup, ReplicationStatus.Master)
            }
            return
        }
        // Reached when the status is neither Slave nor Master, for example when a backup or
        // recovery is already running.
        throw Res.getRuntimeException(Res.ReplicationManagerException_3, _status.get())
    }

    fun replayRedo(controlConfig: ControlConfig, redoPath: String) {
        val slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        // Equal start and end LSNs mean there is nothing to replay.
        if (controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN)
            return
        var coordinator = ReplayCoordinator(_olap!!, slaveContext, redoPath, null)
        coordinator.start()
        // Polls every 10 ms until the coordinator has read up to the end LSN or reports an error.
        while (true) {
            if (coordinator.isError)
                throw Res.getRuntimeException(Res.ReplicationManagerException_1)
            if (slaveContext.nextReadPage == controlConfig.recoveryEndLSN)
                break
            Thread.sleep(10)
        }
        coordinator.close()
    }

    fun recoveryOlap(backupPath: String) {
        // Recovery may start only from None, so it cannot overlap with a running master, slave or
        // backup.
        if (!compareAndSetStatus(ReplicationStatus.None, ReplicationStatus.Recover))
            throw Res.getRuntimeException(Res.ReplicationManagerException_4, _status.get())
        try {
            val recoverMgr = OlapBackupRecover(_olap!!, _conf!!)
            recoverMgr.recovery(backupPath)
        } catch (e: Exception) {
            logger.error { "数据恢复失败。异常信息 ${e}：${e.stackTrace.joinToString("\n\t")}" }
            throw e
        } finally {
            // Runs after both success and failure, so a failed recovery still returns the status
            // to None.
            compareAndSetStatus(ReplicationStatus.Recover, ReplicationStatus.None)
        }
    }

    fun close() {
        // Waits for any role-switch thread to finish before the roles are closed.
        SwitchThread?.join()
        logger.info { "${this::class.java.simpleName} close()" }
        if (enableMaster) {
            _master?.close()
            _master = null
        }
        if (enableSlave) {
            _slave?.close()
            _slave = null
        }

        disableCubes.clear()
        // Sets the status directly rather than through the status setter, so the access strategy
        // is not replaced and the last status strategy stays in the workspace.
        _status.set(ReplicationStatus.None)
    }

}
