/*
 * Declares the slave side of replication: lifecycle, backup and status-reporting calls.
 */
package kd.bos.olapServer.replication

/**
 * 复制从节点: 接收主节点的redo并重做
 */
interface IReplicationSlave {
    fun start()

    fun totalBackup()

    fun incrementBackup()

    fun close()

    fun getDisplayInfo(): HashMap<String, Any>
}
