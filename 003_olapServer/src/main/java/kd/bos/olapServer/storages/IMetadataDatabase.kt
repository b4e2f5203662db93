/*
 * Closeable store of cube metadata files that builds a Cube, copies itself to another path and
 * opens writer contexts; readFrom always opens a MetadataXFileDatabase.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext

interface IMetadataDatabase: Closeable {
    fun createWriterContext(): IMetadataWriterContext

    val fileNames: Array<String>

    fun copyTo(targetPath: String)

    fun build(): Cube

    companion object {
        const val CubeJsonFileName = "cube.json"

        fun readFrom(path: String): IMetadataDatabase
            = MetadataXFileDatabase(path)
    }
}
