package kd.bos.olapServer.storages

import java.io.Closeable

/**
 * Read/write lock over a cube's metadata: the body forms run under the lock, and each read of
 * writeLock or readLock takes the lock and returns a handle that releases it on close.
 */
interface ICubeMetadataLock {
    fun <T> enterWrite(updateBody: () -> T): T

    fun <T> enterRead(readBody: () -> T): T

    val writeLock: Closeable

    val readLock: Closeable

    fun hasHolder(): Boolean
}
