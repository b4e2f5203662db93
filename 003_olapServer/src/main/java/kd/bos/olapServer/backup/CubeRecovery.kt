package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.DataInputStream
import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res

import kotlin.text.Charsets

/**
 * Restores one cube from the stream CubeBackup writes: a 23-byte header, the transaction version
 * (long), the file count (int), the manifest (per file: type byte, content length, path length and
 * path), the LZMA coder properties, then each file's content in manifest order.
 *
 * The cube is restored under rootPath/cubeName and then added to the workspace; a cube of that
 * name must not exist yet.
 */
internal class CubeRecovery(
        private val olapWorkspace: OlapWorkspace,
        private val cubeName: String,
        private val rootPath: String,
        private val backupStream: DataInputStream) {

    /**
     * The transaction version the backup was taken at; known after recovery.
     */
    var version: Long = 0L
        private set

    fun recovery() {
        // The temporary lock reserves the name; it fails when a cube of that name exists or is
        // being recovered.
        olapWorkspace.lockManager.lock(cubeName).use {
            val cubePath = Paths.get(rootPath, cubeName).toString()
            val cubeFolder = File(cubePath)
            val isNewFolder = !cubeFolder.exists()
            cubeFolder.mkdirs()
            try {
                RecoveryContext(cubePath).use { context ->
                    recoveryFiles(cubePath, context)
                    context.waitTasks()
                }
            } catch (ex: Exception) {
                // A half restored cube is not left behind in a folder this recovery created.
                if (isNewFolder) {
                    FileTools.deleteDir(cubeFolder)
                }
                throw ex
            }

            olapWorkspace.lockManager.enterWrite {
                val cubeId = olapWorkspace.assignNextId()
                val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
                builder.cubes.add(CubeEntry(cubeId, cubeName))
                builder.save()
                olapWorkspace.updateMetadata(CommandTypes.create, cubeName)

                val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
                // Later transactions continue after the backed up version.
                cubeWorkspace.transactionManager.updateVersion(version)
                if (ReplicationManager.enableMaster) {
                    LocalRedo(ReplicationManager.master).addCubeRecoverRecord(version, cubeWorkspace.cubeId, cubeWorkspace.md5)
                }
            }
        }
    }

    private fun recoveryFiles(cubePath: String, context: RecoveryContext) {
        val header = ByteArray(BackupConstant.fileHeaderLen)
        backupStream.readFully(header)
        val fileVersion = when (String(header, Charsets.UTF_8)) {
            BackupConstant.backupFileHeader_v1 -> 1
            BackupConstant.backupFileHeader_v2 -> 2
            BackupConstant.backupFileHeader_v3 -> 3
            BackupConstant.backupFileHeader_v4 -> 4
            else -> throw Res.getRuntimeException(Res.CubeRecoveryException_6, String(header, Charsets.UTF_8))
        }
        version = backupStream.readLong()
        val fileCount = backupStream.readInt()

        // Items in content order. The key files of one workspace are decoded together by one item,
        // which takes the place of its first key file.
        val items = ArrayList<IRecoveryItem>()
        var keysV3: KeysRecoveryV3? = null
        val keysV4 = HashMap<String, KeysRecoveryV4>()
        for (i in 0 until fileCount) {
            val fileType = backupStream.readByte().toInt()
            if (fileType == BackupFileType.Keys.value) {
                when (fileVersion) {
                    1, 2 -> items.add(KeysRecoveryV2(backupStream, cubePath, fileVersion))
                    3 -> {
                        val keyFile = KeyFileRecovery(backupStream, fileVersion)
                        val keys = keysV3 ?: KeysRecoveryV3(context).also {
                            keysV3 = it
                            items.add(it)
                        }
                        keys.addDimensionFile(keyFile)
                    }
                    else -> {
                        val keyFile = KeyFileRecovery(backupStream, fileVersion)
                        keysV4.getOrPut(keyFile.partitionName) {
                            KeysRecoveryV4(keyFile.partitionName, context).also { items.add(it) }
                        }.addDimensionFile(keyFile)
                    }
                }
            } else {
                items.add(FileRecovery(backupStream, cubePath, fileVersion))
            }
        }

        val properties = ByteArray(5)
        backupStream.readFully(properties)
        val decoder = Decoder()
        if (!decoder.SetDecoderProperties(properties)) {
            throw RuntimeException(Res.CommonException_1)
        }
        for (item in items) {
            item.recovery(decoder)
        }
    }
}
