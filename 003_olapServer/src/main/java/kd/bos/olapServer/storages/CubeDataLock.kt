/*
 * Wraps a fair read-write lock for cube data. Each property read blocks until the lock is acquired
 * and returns a Closeable that releases it.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

class CubeDataLock : ICubeDataLock {
    private class LockInstance(private val lock: Lock) : Closeable {
        private var _isClosed = false

        override fun close() {
            // The flag makes repeated close calls unlock only once.
            if (!_isClosed) {
                lock.unlock()
                _isClosed = true
            }
        }
    }

    /**
     * Fair mode grants the lock in arrival order.
     */
    private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock(true)

    override val writeLock: Closeable
        get() {
            lock.writeLock().lock()
            return LockInstance(lock.writeLock())
        }

    override val readLock: Closeable
        get() {
            lock.readLock().lock()
            return LockInstance(lock.readLock())
        }

    /**
     * True when no thread holds the write lock at the moment of the call.
     */
    override fun notHasWriter(): Boolean {
        return !lock.isWriteLocked
    }

}
