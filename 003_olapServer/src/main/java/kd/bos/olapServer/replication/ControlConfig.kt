/*
 * Stores a pair of recovery LSN bounds as two big-endian longs, start then end, and reads them
 * back in the same order. Reading rejects a start that is negative or greater than the end.
 */
package kd.bos.olapServer.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream

import kd.bos.olapServer.tools.Res

class ControlConfig(val recoveryStartLSN: Long, val recoveryEndLSN: Long) {
    companion object {
        fun readControlConfig(configFilePath: String): ControlConfig {
            try {
                DataInputStream(BufferedInputStream(FileInputStream(configFilePath))).use { stream ->
                    val startLSN = stream.readLong()
                    val endLSN = stream.readLong()
                    require(startLSN in 0..endLSN)
                    return ControlConfig(startLSN, endLSN)
                }
            } catch (e: Exception) {
                // Every failure is caught here and replaced by the resource-based runtime
                // exception naming the file, so callers see only that one exception. This covers a
                // missing file, a file shorter than 16 bytes and a failed require.
                throw Res.getRuntimeException(Res.ControlConfigException_1, configFilePath)
            }
        }
    }

    fun save(filePath: String) {
        DataOutputStream(BufferedOutputStream(FileOutputStream(filePath))).use {
            it.writeLong(recoveryStartLSN)
            it.writeLong(recoveryEndLSN)
        }
    }
}
