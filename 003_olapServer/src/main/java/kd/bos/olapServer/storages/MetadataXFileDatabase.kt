/*
 * Stores cube metadata in three memory-mapped X-files (buckets, entries, heap) under the database
 * path and guards them with a version stamp. open refuses storage whose recorded minimum server
 * version is newer than the running server. createDatabaseCore writes an initial cube and deletes
 * the files if that fails. Both createDatabaseCore and onSaved raise the stored version to the
 * cube's required minimum after writing.
 */
package kd.bos.olapServer.storages

import java.nio.file.Paths

import kd.bos.olapServer.common.Version
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer.tools.Res

class MetadataXFileDatabase(path: String) : MetadataDatabase(path) {

    companion object {
        const val CubeBucketsFileName = "cube.metaB"
        const val CubeEntriesFileName = "cube.metaE"
        const val CubeHeapFileName = "cube.metaH"

        /**
         * Only ever raises the stored version: if the file records 5.4 and the cube requires 5.3,
         * the file keeps 5.4.
         */
        private fun updateCurrentMetadataVersion(storage: XFileStorage) {
            val fVersion = storage.metadataVersion
            val cVersion = Cube.metadataRequireServerMinVersion
            if (cVersion > fVersion) {
                storage.metadataVersion = cVersion
            }
        }
    }

    private val provider = DefaultByteBufferProvider(path)

    override fun open(isReadonly: Boolean): XObjectStorage {
        val storage = XFileStorage.open(provider, isReadonly)
        val minVersion = storage.metadataVersion
        // When the running version is unknown, it is treated as 5.3 for the check below.
        val currentVersion = Version.currentVersion ?: Version(5, 3)
        // An empty stored version skips the check. The storage is closed before throwing so its
        // mapped files are not left open.
        if (!minVersion.isEmpty && minVersion > currentVersion) {
            storage.close()
            throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentVersion, minVersion)
        }
        return storage
    }

    /**
     * Existence is judged by the entries file alone, so a leftover buckets or heap file does not
     * count.
     */
    override fun existDatabase(): Boolean {
        return Paths.get(this.path, CubeEntriesFileName).toFile().exists()
    }

    override fun createDatabaseCore(existCubeBuilder: CubeBuilder?) {
        try {
            // With no builder nothing is opened or written.
            if (existCubeBuilder != null) {
                XFileStorage.open(this.path, false).use {
                    val session = XObjectSession(it)
                    session.addObjectOnCreate(existCubeBuilder.x)
                    session.save()
                    updateCurrentMetadataVersion(it)
                }
            }
        } catch (ex: Exception) {
            // On any failure all three files are deleted so a half-written database is not later
            // reported as existing, then the original error is rethrown.
            Paths.get(path, CubeEntriesFileName).toFile().delete()
            Paths.get(path, CubeBucketsFileName).toFile().delete()
            Paths.get(path, CubeHeapFileName).toFile().delete()
            throw ex
        }
    }

    override fun onSaved(ctx: IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage) {
        updateCurrentMetadataVersion(storage as XFileStorage)
        super.onSaved(ctx, builder, storage)
    }

    override val fileNames get() = arrayOf(CubeBucketsFileName, CubeEntriesFileName, CubeHeapFileName)
}
