package kd.bos.olapServer.metadata.builds

import java.io.Closeable

/**
 * Edits a cube's metadata through cubeBuilder; save writes the changes, and close releases the
 * context whether or not it was saved.
 */
interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder

    val isClosed: Boolean

    fun save()
}
