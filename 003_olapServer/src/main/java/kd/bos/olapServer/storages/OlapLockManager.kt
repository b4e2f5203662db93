/*
 * Tracks per-cube exclusive locks in a concurrent map keyed by the upper-case cube name, and wraps
 * a shared read-write lock for server state. A lock taken by lock() is temporary and its entry is
 * removed again when closed. markIsFormal turns the entries for listed cubes into formal ones that
 * close() no longer removes, and drops formal entries for cubes no longer listed.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.metadata.CubeEntryCollection
import kd.bos.olapServer.tools.Res

class OlapLockManager {

    /**
     * Closing removes the map entry only while the lock is not formal, so a formal lock outlives
     * its holder.
     */
    class CubeLock(private val cubeName: String, private val owner: OlapLockManager) : Closeable {

        private var _isFormal = false;

        @get:JvmName("getIsFormal")
        val isFormal get() = _isFormal;

        fun markIsFormal() {
            _isFormal = true;
        }

        override fun close() {
            if (!_isFormal) {
                owner.release(cubeName);
            }
        }
    }

    private val _locks: ConcurrentHashMap<String, CubeLock> = ConcurrentHashMap()

    private val _stateLock: ReentrantReadWriteLock = ReentrantReadWriteLock()

    /**
     * Lets a thread that holds read locks run a write action. For example, two read holds are
     * released, the write lock is taken, and after the action both read holds are taken back
     * before the write lock is released, so the thread returns with the holds it came with. A
     * thread that already holds the write lock releases nothing.
     */
    fun <T> enterWrite(action: () -> T): T {
        val lock = _stateLock;
        val readLock = lock.readLock();
        // Read locks held by this thread must be released before the write lock can be taken.
        val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0;
        for (i in 0 until readLockCount) {
            readLock.unlock();
        }
        val writeLock = lock.writeLock();
        writeLock.lock();
        try {
            return action.invoke();
        }
        finally {
            for (i in 0 until readLockCount) {
                readLock.lock();
            }
            writeLock.unlock();
        }
    }

    fun <T> enterRead(action: () -> T): T {
        val lock = _stateLock;
        val readLock = lock.readLock();
        readLock.lock();
        try {
            return action.invoke();
        }
        finally {
            readLock.unlock()
        }
    }

    fun markIsFormal(cubes: CubeEntryCollection) {

        for (cubeName in cubes.names) {
            val name = cubeName.toUpperCase(Locale.ROOT);
            // An existing temporary entry is reused and marked formal, so its later close() leaves
            // it in the map.
            val item = _locks.getOrPut(name) { CubeLock(name, this) };
            item.markIsFormal();
        }
        val removedKeys = mutableListOf<String>();
        _locks.forEach{ k, v ->
            if (!cubes.contains(k) && v.isFormal) {
                removedKeys.add(k);
            }
        }
        removedKeys.forEach{
            _locks.remove(it);
        }
    }

    fun lock(cubeName: String): CubeLock {

        val name = cubeName.toUpperCase(Locale.ROOT);
        val item = CubeLock(name, this);
        // putIfAbsent returns null only when this call inserted the entry, so any non-null result
        // means the cube is already locked, formally or by another caller.
        val preItem = _locks[name] ?: _locks.putIfAbsent(name, item);
        if (preItem != null) {
            if (preItem.isFormal) {
                throw Res.getRuntimeException(Res.OlapLockManagerException_1, name);
            }
            throw RuntimeException(Res.CubeRecoveryException_1);
        }
        return item;
    }

    private fun release(cubeName: String) {
        val name = cubeName.toUpperCase(Locale.ROOT);
        this._locks.remove(name);
    }
}
