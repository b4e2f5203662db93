/*
 * Runs the master side of replication for one OLAP workspace: pages merged through tryMerge are
 * buffered in RedoBuffer, sent to slaves by RedoSender and, when disk writing is enabled, written
 * to a local redo file. LSN state is restored from lsn.control in the workspace root and saved
 * back on close. start must run before any page is flushed, because it opens the redo file that
 * the flush callback writes to. It also replays existing redo before marking the node as Master.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Paths

import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class ReplicationMaster(
    private val conf: ReplicationConf,
    private val olap: OlapWorkspace,
    context: ReplicationContext
) : IReplicationMaster {

    private val controlFileName = Paths.get(olap.rootPath, "lsn.control").toString()
    /**
     * Without a control file both recovery LSNs start at zero.
     */
    private var controlConfig = if (File(controlFileName).exists()) {
        ControlConfig.readControlConfig(controlFileName)
    } else {
        ControlConfig(0, 0)
    }
    private val masterLSNContext: MasterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN)
    private val ackTimeStat: TimeStatQueue? = if (conf.node.enableStat) { // 是否统计ACK延迟情况
        TimeStatQueue(masterLSNContext.currentPage)
    } else null
    private val redoSender: RedoSender = RedoSender(conf, masterLSNContext, context, ackTimeStat)
    /**
     * Flush callback for each page: slaves receive the page before the local disk does, and
     * nextWritePage advances one page for each page written.
     */
    private val redoBuffer: RedoBuffer = RedoBuffer(masterLSNContext) {
        redoSender.sync(it) // 先发送修改信息
        if (conf.master.enableWriteDisk) {
            this.file!!.writePage(it) // 再写本地硬盘
            masterLSNContext.nextWritePage = LSNUtil.nextPageLSN(masterLSNContext.nextWritePage)
        }
    }
    /**
     * Set only in start; until then, a flush with disk writing enabled fails on the non-null
     * assertion.
     */
    private var file: WritedRedoFile? = null

    init {
        olap.plugins.getOrCreate(
            OlapReplicationMasterPlugin.olapReplicationPluginKey
        ) { o -> OlapReplicationMasterPlugin(o) }
    }

    override fun tryMerge(local: ByteBuffer): Long {
        return redoBuffer.tryMerge(local)
    }

    override fun syncSlaves(syncPoint: Long) {
        redoBuffer.forceSync(syncPoint)
        var count = 0
        val maxCount = 1000
        // Polls every 10 ms and throws after 1000 polls, about 10 seconds, if no ACK has reached
        // syncPoint.
        while (masterLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10)
            if (++count > maxCount) throw Res.getRuntimeException(Res.replicationMasterException_1)
        }
    }

    override fun start() {
        try {
            file = if (conf.master.enableWriteDisk)
                WritedRedoFile(conf.node.redoPath, masterLSNContext, conf.node.redoKeepSegments)
            else
                null
            ReplicationManager.replayRedo(controlConfig, conf.node.redoPath)
        } catch (e: Exception) {
            // Any failure while opening the redo file or replaying shuts down the buffer, sender
            // and file and saves the control file before rethrowing.
            close()
            throw e
        }
        ReplicationManager.status = ReplicationStatus.Master
        redoSender.start()
    }


    override fun checkCanTotalBackup() { // 检查是否可以执行全量备份
        // The workspace must be free at each of 300 checks 10 ms apart, about 3 seconds; any busy
        // check throws.
        var tryTime = 300
        while (tryTime > 0) {
            if (!olap.isFree()) throw Res.getRuntimeException(Res.replicationMasterException_2)
            tryTime--
            Thread.sleep(10)
        }
    }

    override fun totalBackup() {
        checkCanTotalBackup() // 检查是否可以执行全量备份
        val olapBackupRecover = OlapBackupRecover(olap, conf)
        olapBackupRecover.totalBackup(masterLSNContext.currentPage)
    }

    override fun incrementBackup() {
        val olapBackupRecover = OlapBackupRecover(olap, conf)
        olapBackupRecover.incrementBackup(masterLSNContext.currentPage)
    }

    override fun close() {
        redoBuffer.close()
        redoSender.close()
        val olapLogger = ReplicationManager.logger
        if (olapLogger.isInfoEnabled()) {
            olapLogger.logger.info("关闭" + redoSender.javaClass.simpleName + "成功")
        }
        if (file != null) {
            file!!.close()
        }
        // Saves nextWritePage as both recovery LSNs, so the next start resumes at that page.
        ControlConfig(masterLSNContext.nextWritePage, masterLSNContext.nextWritePage).save(controlFileName)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val editPage = masterLSNContext.currentPage
        // The page before nextWritePage is the last one written to disk.
        val writedLsn = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        val ackedLsn = masterLSNContext.lastACKLSN
        val timeStat = ackTimeStat?.timeStat

        return HashMap<String,Any>().apply {
            put("editPage", Pair("当前编辑页LSN",editPage))
            put("writedLsn", Pair("已写盘页LSN", writedLsn))
            put("ackedLsn", Pair("Slave已确认接收LSN" ,ackedLsn))
            put("slaveNum", Pair("已接入Slave结点", redoSender.readySlaves))
            put("timeStat",Pair("RTT传输延迟跟踪曲线", timeStat))
        }
    }
}
