/*
 * Guards one metadata resource with a reentrant read-write lock, either through scoped calls that
 * run a body under the lock or through Closeable handles that lock when obtained and unlock on
 * close.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

internal class CubeMetadataLock : ICubeMetadataLock {
    private val metadataResource = ReentrantReadWriteLock()

    /**
     * Drops this thread's read holds before taking the write lock, since a read hold cannot be
     * upgraded, and restores them before unlocking, so a reader can call it without deadlock.
     */
    override fun <T> enterWrite(updateBody: () -> T): T {
        var result: T? = null

        with(metadataResource.readLock()) {
            val lockCount = if (metadataResource.writeHoldCount == 0) {
                metadataResource.readHoldCount
            } else { // element is being write, shouldn't release
                0
            }

            repeat(lockCount) { unlock() }

            with(metadataResource.writeLock()) {
                lock()

                try {
                    result = updateBody()
                } finally {
                    repeat(lockCount) { metadataResource.readLock().lock() }
                    unlock()
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    override fun <T> enterRead(readBody: () -> T): T {
        with(metadataResource.readLock()) {
            lock()

            try {
                return readBody()
            } finally {
                unlock()
            }
        }
    }

    /**
     * Each get locks at once, so the caller must close the returned handle, for example with use,
     * or the lock stays held.
     */
    override val writeLock: Closeable get() {
        return LockInstance(metadataResource.writeLock())
    }

    override val readLock: Closeable get() {
        return LockInstance(metadataResource.readLock())
    }

    /**
     * True while any thread holds the read lock or the write lock, not only the current thread.
     */
    override fun hasHolder(): Boolean {
        return metadataResource.readLockCount > 0 || metadataResource.isWriteLocked
    }

    private class LockInstance(private val lock: Lock) : Closeable {
        init {
            lock.lock()
        }

        override fun close() {
            lock.unlock()
        }
    }
}
