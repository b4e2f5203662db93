/*
 * Serializes work on one cube with three reentrant read-write locks: one for metadata, one for
 * main data and one for the prepare step of writes. Queries and metadata reads share read locks,
 * while writes take the prepare write lock and then the main write lock, in that fixed order. A
 * read lock cannot be upgraded, so each write path first drops the caller's own read holds and
 * restores them afterwards, which lets a write start from inside a query.
 */
package kd.bos.olapServer.storages

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 单一多维服务内部的资源锁管理
 */
internal class CubeLockManager {
    /**
     * 对元数据进行保护
     */
    private val metadataResource = ReentrantReadWriteLock()

    /**
     * 对查询与写入的主体数据进行保护
     */
    private val mainResource = ReentrantReadWriteLock()

    /**
     * 保护立方体准备过程中的资源竞争, 若同时准备则等待释放
     */
    private val prepareResource = ReentrantReadWriteLock()

    /**
     * Many queries may run at once, but none overlaps a writeBody, and the lock is released even
     * if body throws.
     */
    fun <T: Any?> enterQuery(body: () -> T): T {
        with(mainResource.readLock()) {
            lock()
            try {
                return body()
            } finally {
                unlock()
            }
        }
    }

    /**
     * prepareBody runs under the prepare write lock only and writeBody runs under both write
     * locks; prepareExitBody runs in the outer finally, even when a body throws.
     */
    fun enterWriteWithPrepare(context: Any?,
                              prepareBody: (Any?) -> Unit,
                              prepareExitBody: (Any?) -> Unit,
                              writeBody: (Any?) -> Unit) {
        try {
            val prepareLockCount: Int
            val mainLockCount: Int

            // The read lock is used here only as the receiver for unlock. Read holds are counted
            // only when this thread has no write hold, because a write hold re-enters directly,
            // while waiting for the write lock with read holds still held would block forever.
            with(prepareResource.readLock()) {
                prepareLockCount = if (prepareResource.writeHoldCount == 0) {
                    prepareResource.readHoldCount
                } else { // element is being write, shouldn't release
                    0
                }

                // Example: two read holds give a count of 2, so both are released here and locked
                // again in the finally below.
                repeat(prepareLockCount) { unlock() }

                with(prepareResource.writeLock()) {
                    lock()

                    try {
                        prepareBody(context)

                        with(mainResource.readLock()) {
                            mainLockCount = if (mainResource.writeHoldCount == 0) {
                                mainResource.readHoldCount
                            } else {
                                0
                            }

                            repeat(mainLockCount) { unlock() }

                            with(mainResource.writeLock()) {
                                lock()

                                try {
                                    writeBody(context)
                                } finally {
                                    // Locking the reads again before unlocking the write lock is
                                    // an allowed downgrade, so the thread leaves with the hold
                                    // counts it entered with.
                                    repeat(mainLockCount) { mainResource.readLock().lock() }
                                    unlock()
                                }
                            }
                        }
                    } finally {
                        repeat(prepareLockCount) { prepareResource.readLock().lock() }
                        unlock()
                    }
                }
            }
        } finally {
            prepareExitBody(context)
        }
    }

    fun enterWriteWithPrepare(prepareBody: () -> Unit,
                              prepareExitBody: () -> Unit,
                              writeBody: () -> Unit) {
        // Adapts no-argument callbacks and passes null as the context.
        enterWriteWithPrepare(null, { prepareBody() }, { prepareExitBody() }, { writeBody() })
    }

    /**
     * This follows the same sequence without prepare callbacks, but the prepare write lock is
     * still taken, so it waits for any running prepare.
     */
    fun <T: Any?> enterWrite(context: Any?,
                    writeBody: (Any?) -> T): T {
        val prepareLockCount: Int
        val mainLockCount: Int
        var result: T? = null

        with(prepareResource.readLock()) {
            prepareLockCount = if (prepareResource.writeHoldCount == 0) {
                prepareResource.readHoldCount
            } else { // element is being write, shouldn't release
                0
            }

            repeat(prepareLockCount) { unlock() }

            with(prepareResource.writeLock()) {
                lock()

                try {
                    with(mainResource.readLock()) {
                        mainLockCount = if (mainResource.writeHoldCount == 0) {
                            mainResource.readHoldCount
                        } else {
                            0
                        }

                        repeat(mainLockCount) { unlock() }

                        with(mainResource.writeLock()) {
                            lock()

                            try {
                                result = writeBody(context)
                            } finally {
                                repeat(mainLockCount) { mainResource.readLock().lock() }
                                unlock()
                            }
                        }
                    }
                } finally {
                    repeat(prepareLockCount) { prepareResource.readLock().lock() }
                    unlock()
                }
            }
        }

        // This is reached only when writeBody returned normally, so the cast yields its value,
        // null included.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun <T: Any?> enterWrite(writeBody: () -> T): T {
        return enterWrite(null) { writeBody() }
    }

    /**
     * Applies the same release, lock and restore sequence to the metadata lock alone, and takes
     * neither the prepare lock nor the main lock.
     */
    fun <T: Any?> enterUpdateMetadata(updateBody: () -> T): T {
        val lockCount: Int
        var result: T? = null

        with(metadataResource.readLock()) {
            lockCount = if (metadataResource.writeHoldCount == 0) {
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

    /**
     * Readers share this lock and wait only while an update body runs.
     */
    fun <T> enterReadMetadata(readBody: () -> T): T {
        with(metadataResource.readLock()) {
            lock()
            try {
                return readBody()
            } finally {
                unlock()
            }
        }
    }
}
