/*
 * Makes full and incremental backups of an OLAP workspace and restores it from them. A full backup
 * copies the workspace through backupOlap, adds index.json, and writes an lsn.control with the
 * backup point as both start and end. An incremental backup copies the redo files covering the
 * range from the last recorded point to the new one. Recovery restores the newest full backup when
 * needed, then copies and replays redo up to the last backup point.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class OlapBackupRecover(
    private val olap: OlapWorkspace,
    private val conf: ReplicationConf
) {

    fun totalBackup(backupPoint: Long) {
        BackupUtil(conf._node.backupPath, false).use { backupUtil ->
            val backupDir = backupUtil.createBackupDir(BackupType.Total)

            olap.backupOlap(backupDir)

            val indexJsonFile = Paths.get(olap.rootPath, "index.json").toFile()
            val file = Paths.get(backupDir, indexJsonFile.name).toFile()
            indexJsonFile.copyTo(file)

            val controlFile = Paths.get(backupDir, "lsn.control").toString()
            // With start equal to end, a recovery from this full backup begins replaying redo at
            // exactly this point.
            ControlConfig(backupPoint, backupPoint).save(controlFile)

            backupUtil.writeBackupRecord(backupDir, backupPoint, backupPoint)
        }
    }

    fun incrementBackup(backupPoint: Long) {
        BackupUtil(conf._node.backupPath, false).use { backupUtil ->
            val beginPage = backupUtil.getLastPoint()
            val endPage = backupPoint

            // Nothing to copy. Because use is inline, this return leaves the method and still
            // closes backupUtil.
            if (beginPage == endPage) return
            val backupDir = backupUtil.createBackupDir(BackupType.Increment)

            val beginFile = LSNUtil.fileLSN(beginPage)
            val endFile = LSNUtil.fileLSN(endPage)

            var cur = beginFile
            // Copies whole redo files, from the one holding beginPage through the one holding
            // endPage inclusive. A missing file aborts the backup with an exception.
            while (cur <= endFile) {
                val curName = LSNUtil.getFileName(cur)
                val source = Paths.get(conf._node.redoPath, curName)
                if (!source.toFile().exists())
                    throw Res.getRuntimeException(Res.ReplicationSlaveException_1, curName)
                val dest = Paths.get(backupDir, curName)
                Files.copy(source, dest)

                cur = LSNUtil.nextFileLSN(cur)
            }

            val controlFile = Paths.get(backupDir, "lsn.control").toString()
            ControlConfig(beginPage, endPage).save(controlFile)

            backupUtil.writeBackupRecord(backupDir, beginPage, endPage)
        }
    }

    fun recovery(backupPath: String) {
        var backupUtil: BackupUtil? = null

        try {
            backupUtil = BackupUtil(backupPath, true)
            val controlFileName = Paths.get(olap.rootPath, "lsn.control").toString()
            var controlConfig = if (File(controlFileName).exists())
                ControlConfig.readControlConfig(controlFileName) else ControlConfig(0L, 0L)

            // With no local control file, or a zero end LSN, the workspace is rebuilt from the
            // newest full backup. That backup's control file supplies the replay start, so a full
            // backup at 100 and a last point of 250 replay redo from 100 to 250.
            if (controlConfig.recoveryEndLSN == 0L) {
                val lastTotal = backupUtil.getLastTotalBackup()
                if (lastTotal != "") {
                    ReplicationManager.getLogger().info { "total recover path $backupPath" }
                    olap.recoveryOlap(Paths.get(backupPath, lastTotal).toString())
                    controlConfig = backupUtil.getControlConfig(lastTotal)
                }
            }

            val replayStart = controlConfig.recoveryStartLSN
            val replayEnd = backupUtil.getLastPoint()


            if (replayEnd > replayStart) {
                val replayControl = ControlConfig(replayStart, replayEnd)

                backupUtil.copyRedo(replayStart, replayEnd, conf._node.redoPath)

                ReplicationManager.replayRedo(replayControl, conf._node.redoPath)
            }

            // Storing replayEnd as both bounds makes a later recovery skip the full restore unless
            // replayEnd is zero.
            ControlConfig(replayEnd, replayEnd).save(controlFileName)

        } catch (e: Exception) {
            ReplicationManager.getLogger().error { "数据恢复失败。异常信息 $e：${e.stackTrace.joinToString("\n\t")}" }
            throw e
        } finally {
            backupUtil?.close()
        }
    }
}
