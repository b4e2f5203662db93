/*
 * Drains a cube's queue of redo records and applies each one to the cube's storage. Metadata
 * records run as DDL commands, while insert and update records go through one row writer. The
 * writer is created at the first data record. It is forced and closed before any DDL and again
 * when the loop ends, so buffered rows are written before metadata changes. When error logging is
 * enabled, both helpers commit an Error health report and log on failure. They then rethrow.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.getCurrentTime

class RedoReplayer(private val cube: CubeWorkspace, private val olap: OlapWorkspace) {
    /**
     * Runs until the queue is empty. With bSleep true, it waits 10 ms once for a late record
     * before stopping.
     */
    fun executeJob(bSleep: Boolean) {
        var row = if (cube.metadata.enabledPartition) InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
        else InputRow(cube.metadata)
        var writer: IInputRowWriter? = null
        try {
            var record = cube.replayRedo.recordQueue.poll()
            while (record != null) {
                when (record.head.type) {
                    RedoType.METADATA -> {
                        if (writer != null) {
                            writer.force()
                            writer.close()
                            writer = null
                        }
                        execCubeDDL(record.getDDLCommand())
                    }
                    RedoType.INSERT, RedoType.UPDATE -> {
                        if (writer == null) {
                            // The row is rebuilt together with the writer, so after a DDL record
                            // it is built from the metadata as it stands then. With partitioning,
                            // it uses the first partition's metadata.
                            row = if (cube.metadata.enabledPartition) InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
                            else InputRow(cube.metadata)
                            writer = cube.createWriter()
                        }
                        execDML(writer, row, record)
                    }
                    else -> {
                    }
                }
                record = cube.replayRedo.recordQueue.poll()
                // 队列为空时短暂等待一次新的记录
                if (bSleep && record == null) {
                    Thread.sleep(10L)
                    record = cube.replayRedo.recordQueue.poll()
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            // Runs on normal end and on exception, so rows added before a failure are still forced
            // and closed.
            if (writer != null) {
                writer.force()
                writer.close()
            }
        }
    }

    /**
     * INSERT fills both keys and values and adds the row to the record's partition. UPDATE fills
     * only the measure values and overwrites the row at rowIndex.
     */
    private fun execDML(writer: IInputRowWriter, row: InputRow, record: RedoRecord) {
        try {
            when (record.head.type) {
                RedoType.INSERT -> {
                    record.getRow(row)
                    writer.add(record.partitionId, row.keys, row.values)
                }
                RedoType.UPDATE -> {
                    record.getMeasures(row)
                    writer.update(record.partitionId, record.rowIndex, row.values)
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            // Commits an Error-level health report keyed by status name and current time, then
            // logs. The rethrow ends executeJob's loop.
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isErrorEnabled()) {
                val msg = "cube: ${cube.metadata.name}(${cube.cubeId}): 重做DML redo日志出错, row: $row"

                val workspace = olapLogger.olapWorkspace
                workspace?.healthReports?.commit(
                    HealthReport(
                        "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}",
                        null,
                        "${olapLogger.status.name}-ReplicationError: $msg",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                )
                if (e == null) olapLogger.logger.error(msg)
                else olapLogger.logger.error(msg, e)
            }
            throw e
        }
    }

    private fun execCubeDDL(cmd: String) {
        try {
            // The DDL text is JSON for a MetadataCommandInfo. A parse failure takes the same
            // reporting path as a failed command.
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)

            // The command runs under the cube's metadata write lock, so other users of that lock
            // wait until it finishes.
            this.cube.metadataLock.enterWrite { MetadataCommandExecutor(command, olap, this.cube).run() }
        } catch (e: Exception) {
            e.printStackTrace()
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isErrorEnabled()) {
                val msg = "cube: ${cube.metadata.name}(${cube.cubeId}): 重做DDL redo日志出错, 命令为: $cmd"

                val workspace = olapLogger.olapWorkspace
                workspace?.healthReports?.commit(
                    HealthReport(
                        "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}",
                        null,
                        "${olapLogger.status.name}-ReplicationError: $msg",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                )
                if (e == null) olapLogger.logger.error(msg)
                else olapLogger.logger.error(msg, e)
            }
            throw e
        }
    }
}
