/*
 * Builds and writes a backup of a cube. The metadata read lock is taken when the object is created
 * and stays held until the file copies finish. The constructor registers the entries: metadata
 * files, the cube JSON file, and for each sub-workspace with rows, a keys entry and a measures
 * entry that share that workspace's data lock. backup() gathers deferred copy tasks, runs them in
 * parallel, releases the metadata lock, and then writes the header, version, file count, manifest,
 * LZMA properties and the compressed content. close() must still be called afterwards to release
 * the registered items.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.file.Paths

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IMetadataDatabase

import kotlin.text.Charsets

internal class CubeBackup(private val workspace: CubeWorkspace, private val outputStream: OutputStream, rootPath: String) : Closeable {
    private val items: DistributedBackup<IBackupItem> = DistributedBackup()
    private val cube: Cube = workspace.metadata
    /**
     * Taken here, so metadata cannot change while the entries are chosen and copied.
     */
    private var metadataReadLock: Closeable? = workspace.metadataLock.readLock

    init {
        try {
            val cubeName = cube.name

            for (metaFile in workspace.metadataStorage.fileNames) {
                val dbFile = Paths.get(rootPath, cubeName, metaFile).toFile()
                if (dbFile.exists()) {
                    items.registerProxy(FileBackup(cubeName, rootPath, metaFile, BackupFileType.MetaData))
                }
            }

            val jsonFile = File(Paths.get(rootPath, cubeName, IMetadataDatabase.CubeJsonFileName).toString())
            if (jsonFile.exists()) {
                items.registerProxy(FileBackup(cubeName, rootPath, IMetadataDatabase.CubeJsonFileName, BackupFileType.MetaData))
            }

            // Partitioned cubes back up every sub-workspace. Otherwise only the first one is used.
            if (cube.enabledPartition) {
                for (subWorkspace in workspace.subWorkspaces) {
                    // Empty workspaces get no keys or measures entries.
                    if (subWorkspace.rowCount > 0) {
                        val dataLock = subWorkspace.dataLock
                        val keyItem = KeysBackup(subWorkspace, dataLock)
                        val measureItem = MeasuresBackup(keyItem, subWorkspace, rootPath)
                        items.registerProxy(keyItem)
                        items.registerProxy(QueryLockBackupItem(measureItem, dataLock))
                    }
                }
            } else {
                val basicWorkspace = workspace.subWorkspaces.next()
                if (basicWorkspace.rowCount > 0) {
                    val dataLock = basicWorkspace.dataLock
                    val keyItem = KeysBackup(basicWorkspace, dataLock)
                    items.registerProxy(keyItem)
                    val measureItem = MeasuresBackup(keyItem, basicWorkspace, rootPath)
                    items.registerProxy(QueryLockBackupItem(measureItem, dataLock))
                }
            }
        } catch (ex: Exception) {
            // The caller never receives a half-built object to close, so locks and registered
            // items are released here before the exception is rethrown.
            this.close()
            throw ex
        }
    }

    fun backup() {
        val tasks = arrayListOf<() -> Unit>()
        // The version is captured before the copies run, and it is written after the header.
        val version = workspace.transactionManager.lastCommittedTransactionId
        items.init(tasks)
        // The deferred copies fill the temp files before the manifest and content are written.
        tasks.parallelStream().forEach { it() }
        // Set to null afterwards so that close() does not release the lock a second time.
        metadataReadLock?.close()
        metadataReadLock = null
        write(version)
    }

    private fun write(version: Long) {
        val stream = DataOutputStream(outputStream.buffered())
        // The header is v4 for partitioned cubes and v3 otherwise; recovery reads this header
        // first.
        if (cube.enabledPartition) {
            stream.write(BackupConstant.backupFileHeader_v4.toByteArray(Charsets.UTF_8))
        } else {
            stream.write(BackupConstant.backupFileHeader_v3.toByteArray(Charsets.UTF_8))
        }
        stream.writeLong(version)
        stream.writeInt(items.fileCount)
        items.writeManifest(stream)
        val encoder = Encoder()
        encoder.SetNumFastBytes(5)
        // The coder properties go between the manifest and the content, so a reader can set up its
        // decoder before it reaches the compressed data.
        encoder.WriteCoderProperties(stream)
        items.writeContent(encoder, stream)
        // The stream is flushed but not closed, so the caller's output stream stays open.
        stream.flush()
    }

    override fun close() {
        // This releases the lock when backup() never ran or failed before releasing it.
        metadataReadLock?.close()
        items.close()
    }
}
