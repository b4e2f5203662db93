/*
 * Restores the named cube from a backup stream received over the web, by passing a buffered data
 * view of that stream to CubeRecovery together with the workspace and root path.
 */
package kd.bos.olapServer.backup

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.storages.OlapWorkspace
import kotlin.io.use

internal class RecoveryCommandExecutor(private val olapWorkspace: OlapWorkspace, private val commandInfo: RecoveryCommandInfo, private val cubeName: String, private val rootPath: String, private val webInputStream: InputStream) {
    init {
        require(cubeName.isNotBlank())
    }

    fun run() {
        // The use block closes the wrapping streams, and with them the web stream, once recovery
        // returns or throws.
        DataInputStream(BufferedInputStream(webInputStream)).use {
            CubeRecovery(olapWorkspace = olapWorkspace
                    , cubeName = cubeName
                    , rootPath = rootPath
                    , backupStream = it).recovery()
        }
    }
}
