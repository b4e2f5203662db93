/*
 * Replication roles and transitional states a node can report.
 */
package kd.bos.olapServer.replication

enum class ReplicationStatus {
    None,
    Master,
    Slave,
    Transfering,//转换中
    Backup,
    Recover,
    Unavailable
}
