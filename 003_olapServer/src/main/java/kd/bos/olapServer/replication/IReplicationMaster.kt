/*
 * Declares the master side of replication: merging local redo into log pages, waiting for sync
 * slaves, and lifecycle, backup and status calls.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

/**
 * 复制主节点: 合并本地redo记录, 向从节点发送并等待确认
 */
interface IReplicationMaster {
    /**
     * 尝试把本地记录合并到当前日志页
     * @return 合并后的页LSN, 为-1时表示合并失败
     */
    fun tryMerge(local: ByteBuffer): Long

    /**
     * 等待同步从节点确认收到syncPoint页
     */
    fun syncSlaves(syncPoint: Long)

    fun start()

    fun checkCanTotalBackup()

    fun totalBackup()

    fun incrementBackup()

    fun close()

    fun getDisplayInfo(): HashMap<String, Any>
}
