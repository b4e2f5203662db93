/*
 * Serializes writes for one cube behind a compare-and-set lock and hands leftover work to the
 * parent's background thread. A writer that gets the lock writes directly, and one that doesn't
 * pushes onto a lock-free queue. The first write after each drain signals the parent, which later
 * calls tryWriteQueueMessage and tryFlush. close drains, flushes and calls closeCore once.
 */
package kd.bos.olapServer.storages.plugins

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer.collections.LockFreeQueue
import kd.bos.olapServer.collections.SpinWait
import kd.bos.olapServer.tools.Res

abstract class CubeMessagePlugin<TMessage>(
    pluginContext: CubeWorkspacePluginContext,
    private val parent: OlapMessagePlugin<TMessage, out CubeMessagePlugin<TMessage>>,
    blockSize: Int = 512,
    allowDiscard: Boolean = false,
) : CubeWorkspacePlugin(pluginContext), Closeable {

    companion object {
        /**
         * 空闲状态
         *
         */
        private const val Freed = 0

        /**
         * 已锁定
         *
         */
        private const val Locked = 1
    }

    private val _queue = LockFreeQueue<TMessage>(blockSize, allowDiscard)
    /**
     * writeCore, flushCore and closeCore run only while this is Locked, and _needFlush is guarded
     * by it too.
     */
    private val _lock = AtomicInteger()

    private var _needFlush = false

    @Volatile
    private var _isClosed = false

    /**
     * The change from 0 to 1 sends one signal per burst of writes; lock holders reset it to 0
     * before draining, so later writes signal again.
     */
    private var _atToDoList = AtomicInteger()

    /**
     * _isClosed is checked again after locking because close may have run in between; without the
     * lock the message is queued instead.
     */
    fun write(message: TMessage) {
        if (_isClosed) {
            onCubeClosed()
            return
        }
        if (_lock.compareAndSet(Freed, Locked)) {
            try {
                if (_isClosed) {
                    onCubeClosed()
                    return
                }
                writeQueueMessage(once = true)
                writeCore(message)
                _needFlush = true
            } finally {
                _lock.set(Freed)
            }
        } else {
            _queue.push(message)
            if (_isClosed) {
                onCubeClosed()
                return
            }
        }
        // Runs after both branches, so a direct write still gets flushed by the parent later.
        if (_atToDoList.compareAndSet(0, 1)) {
            parent.internalSignalWrite(this)
        }
    }

    internal fun tryWriteQueueMessage(): Boolean {
        if (_lock.compareAndSet(Freed, Locked)) {
            _atToDoList.set(0)
            try {
                if (!_isClosed) {
                    writeQueueMessage(false)
                }
            } finally {
                _lock.set(Freed)
            }
            return true
        }
        return false
    }

    private fun tryRun(action: () -> Unit): Boolean {
        if (_lock.compareAndSet(Freed, Locked)) {
            _atToDoList.set(0)
            try {
                if (!_isClosed) {
                    action()
                }
            } finally {
                _lock.set(Freed)
            }
            return true
        }
        return false
    }

    @Suppress("unused")
    fun runWithLock(action: () -> Unit) {
        waitLock()
        try {
            action()
        } finally {
            _lock.set(Freed)
        }
    }

    private val writeListCache = AtomicReference<MutableList<TMessage>?>()

    /**
     * With once = true it writes one popped batch; otherwise it repeats until popTo yields
     * nothing. Lists holding fewer than 64 entries are cleared and cached for reuse.
     */
    private fun writeQueueMessage(once: Boolean) {
        if (_queue.isEmpty()) {
            return
        }
        var list = writeListCache.getAndSet(null)
        if (list == null) {
            list = ArrayList<TMessage>()
        }
        try {
            do {
                _queue.popTo(list)
            } while (writeQueueMessageCore(list) && !once)
        } finally {
            if (list.size < 64) {
                list.clear()
                writeListCache.set(list)
            }
        }
    }

    private fun writeQueueMessageCore(list: MutableList<TMessage>): Boolean {
        if (list.isEmpty()) {
            return false
        }
        // Writes from the last index down; a failing writeCore goes to the parent's onError and
        // the rest of the batch is still written.
        for (i in (list.size - 1) downTo 0) {
            try {
                writeCore(list[i])
            } catch (ex: Throwable) {
                parent.internalOnError(ex)
            }
        }
        list.clear()
        _needFlush = true
        return true
    }

    /**
     * With allowDiscard the message is simply not written; otherwise a runtime exception is
     * thrown.
     */
    private fun onCubeClosed() {
        if (!_queue.allowDiscard) {
            throw Res.getRuntimeException(Res.TransactionManagerException_1)
        }
    }

    protected abstract fun writeCore(message: TMessage)


    /**
     * False means the lock was busy; flushCore runs only if something was written since the last
     * flush.
     */
    internal fun tryFlush(): Boolean {
        if (_lock.compareAndSet(Freed, Locked)) {
            _atToDoList.set(0)
            try {
                if (!_isClosed) {
                    writeQueueMessageAndFlush()
                }
            } finally {
                _lock.set(Freed)
            }
            return true
        }
        return false
    }

    private fun writeQueueMessageAndFlush() {
        writeQueueMessage(once = false)
        if (_needFlush) {
            flushCore()
            _needFlush = false
        }
    }

    /**
     * Returns holding the lock; it retries 200 times immediately, then calls SpinWait.spinOnce
     * between tries.
     */
    private fun waitLock() {
        var spin: SpinWait? = null
        var spinCount = 0
        while (!_lock.compareAndSet(Freed, Locked)) {
            if (spin == null) {
                // busy-spin first, then fall back to SpinWait
                if (++spinCount > 200) {
                    spin = SpinWait()
                }
            } else {
                spin.spinOnce()
            }
        }
    }

    protected abstract fun flushCore()

    @Suppress("unused")
    val isClosed
        get() = _isClosed

    /**
     * The recheck under the lock lets only one caller close; _isClosed is set first so new writes
     * stop, and the final drain does not look at the flag.
     */
    override fun close() {
        if (!_isClosed) {
            runWithLock {
                if (_isClosed) {
                    return@runWithLock
                }
                _isClosed = true
                writeQueueMessageAndFlush()
                closeCore()
            }
        }
    }

    protected abstract fun closeCore()

}
