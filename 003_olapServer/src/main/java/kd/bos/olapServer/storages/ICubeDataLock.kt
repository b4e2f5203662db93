package kd.bos.olapServer.storages

import java.io.Closeable

/**
 * Read/write lock over a cube's data. Each read of writeLock or readLock blocks until the lock is
 * held and returns a handle that releases it on close.
 */
interface ICubeDataLock {
    val writeLock: Closeable

    val readLock: Closeable

    fun notHasWriter(): Boolean
}

// =====================================================================================================================
inline fun <T> ICubeDataLock.enterQuery(body: () -> T): T
        = readLock.use { body() }
