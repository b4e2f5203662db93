/*
 * Runs one backup of a cube workspace by opening a CubeBackup that writes to the web output
 * stream, and closes it even when the backup throws.
 */
package kd.bos.olapServer.backup

import java.io.OutputStream

import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace

class BackupCommandExecutor(command: BackupCommandInfo, private val cubeWorkspace: CubeWorkspace, private val webStream: OutputStream, private val rootPath: String) {

    fun run() {
        CubeBackup(cubeWorkspace, webStream, rootPath).use {
            it.backup()
        }
    }
}
