/*
 * Exposes replication maintenance as plain calls: reading and saving the recovery LSN range in a
 * control file, dumping redo logs as text through RedoParser, and full backup and restore through
 * OlapWorkspace.
 */
package kd.bos.olapServer.tools

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.replication.ControlConfig
import kd.bos.olapServer.storages.OlapWorkspace

import kotlin.Pair

class ReplicationTool {
    /**
     * Returns null rather than failing when the control file does not exist.
     */
    fun readLSNControl(controlFilePath: String): Pair<Long, Long>? {
        if (File(controlFilePath).exists()) {
            val config: ControlConfig = ControlConfig.readControlConfig(controlFilePath)
            return Pair(config.recoveryStartLSN, config.recoveryEndLSN)
        }
        return null
    }

    fun updateLSNControl(controlFilePath: String, recoveryStartLSN: Long, recoveryEndLSN: Long) {
        val config = ControlConfig(recoveryStartLSN, recoveryEndLSN)
        config.save(controlFilePath)
    }

    fun parseRedo(startLSN: Long, endLSN: Long, redoPath: String, parseFilePath: String) {
        val parser = RedoParser(startLSN, endLSN, redoPath, parseFilePath)
        parser.parse()
    }

    /**
     * Rejects a path that is a file, creates missing directories, backs up the workspace, then
     * copies index.json beside it. copyTo does not overwrite, so an existing index.json in
     * backupPath makes this throw after the workspace backup has already run.
     */
    fun totalBackup(databasePath: String, backupPath: String) {
        val md = OlapMetadata.ReadFrom(databasePath)
        val wsp = OlapWorkspace(md, databasePath)
        val destDirFile = File(backupPath)
        if (destDirFile.isFile) {
            throw RuntimeException("$backupPath is a file, but required a directory.")
        }
        if (!destDirFile.exists()) {
            destDirFile.mkdirs()
        }

        wsp.backupOlap(backupPath)

        val indexFilePath = Paths.get(databasePath, "index.json").toFile()
        val dstIndexPath = Paths.get(backupPath, indexFilePath.name).toFile()
        indexFilePath.copyTo(dstIndexPath)
    }

    fun totalRecovery(backupPath: String, databasePath: String) {
        val md = OlapMetadata.ReadFrom(databasePath)
        val wsp = OlapWorkspace(md, databasePath)

        wsp.recoveryOlap(backupPath)
    }
}
