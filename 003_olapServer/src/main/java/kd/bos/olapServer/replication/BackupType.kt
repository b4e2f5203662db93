/*
 * Names the two replication modes, which are full copy and incremental copy.
 */
package kd.bos.olapServer.replication

/**
 * 复制类型
 */
enum class BackupType {
    /**
     * 全量复制
     */
    Total,
    /**
     * 增量复制
     */
    Increment,
    ;
}
