/*
 * Runs the slave side of replication: RedoReceiver takes in redo pages from the master, and a
 * ReplayCoordinator applies them to the workspace from the redo path. Read and write positions
 * live in a SlaveLSNContext restored from lsn.control and saved back on close, so replay resumes
 * where it stopped. Full backups pause replay while they run.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.storages.OlapWorkspace

class ReplicationSlave(
    private val conf: ReplicationConf,
    private val olap: OlapWorkspace,
    context: ReplicationContext
) : IReplicationSlave {

    private val controlFileName:String = Paths.get(olap.rootPath, "lsn.control").toString()
    private var controlConfig:ControlConfig =
        if (File(controlFileName).exists()) ControlConfig.readControlConfig(controlFileName)
        else ControlConfig(0, 0)
    /**
     * recoveryStartLSN becomes nextReadPage; recoveryEndLSN goes to the LSNContext base.
     */
    private val slaveContext:SlaveLSNContext = SlaveLSNContext(controlConfig.recoveryStartLSN,controlConfig.recoveryEndLSN)
    private val delayTimeStat:TimeStatQueue? =
        if (conf.node.enableStat) TimeStatQueue(slaveContext.nextWritePage) else null
    private val receiver:RedoReceiver = RedoReceiver(conf, slaveContext, context, delayTimeStat)
    private var coordinator:ReplayCoordinator? = null

    override fun totalBackup() {
        // Replay stops so the workspace stays unchanged during the full backup, and it restarts in
        // finally even when the backup fails; the base LSN is the next page to replay.
        stopReplay()
        try {
            val olapBackupRecover = OlapBackupRecover(olap,conf)
            olapBackupRecover.totalBackup(slaveContext.nextReadPage) // 基础LSN为当前重做日志的完整页LSN
        } finally {
            startReplay()
        }
    }

    override fun incrementBackup() {
        val olapBackupRecover = OlapBackupRecover(olap,conf)
        // Unlike totalBackup, replay keeps running here.
        olapBackupRecover.incrementBackup(slaveContext.nextWritePage) // 基础LSN为当前重做日志的完整页LSN
    }

    private fun startReplay() {
        coordinator = ReplayCoordinator(olap,slaveContext,conf.node.redoPath, delayTimeStat)
        coordinator?.start()
    }

    private fun stopReplay() {
        if (coordinator != null) coordinator!!.close()
        val olapLogger = ReplicationManager.logger
        if (olapLogger.isInfoEnabled()) {
            olapLogger.logger.info("关闭" + coordinator?.javaClass?.simpleName + "成功")
        }
    }

    override fun start() {
        try {
            receiver.start()
        } catch (e:Exception) {
            close()
            throw e
        }
        // If the receiver thread is not running after start, no replay is started.
        if (!receiver.isAlive)
            return
        startReplay()
    }

    override fun close() {
        stopReplay()
        receiver.close()
        val olapLogger = ReplicationManager.logger
        if (olapLogger.isInfoEnabled()) {
            olapLogger.logger.info("关闭" + receiver.javaClass.simpleName + "成功")
        }
        // Saves both positions so a restart resumes receiving and replaying from them.
        ControlConfig(slaveContext.nextReadPage, slaveContext.nextWritePage).save(controlFileName)
    }

    override fun getDisplayInfo(): HashMap<String,Any> {
        val recvedLsn = LSNUtil.prePageLSN(slaveContext.nextWritePage)
        val replyPage = LSNUtil.prePageLSN(slaveContext.nextReadPage)
        val timeStat = delayTimeStat?.timeStat

        return HashMap<String,Any>().apply {
            put("recvedLsn", Pair("已接收页LSN", recvedLsn))
            put("replyPage", Pair("当前重做页LSN", replyPage))
            put("timeStat",Pair("Redo重做延迟跟踪曲线", timeStat))
        }
    }
}
