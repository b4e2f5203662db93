/*
 * Collects deferred actions for one thread-bound transaction and runs them on a shared cached pool
 * when the transaction ends. begin binds a new manager with a fresh id to the calling thread, put
 * routes actions to it, and join or close submits them all, waits for them, then unbinds the
 * thread. Task lists are taken from and returned to a single atomic slot, so an emptied list can
 * be reused by the next manager.
 */
package kd.bos.olapServer.common

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ParallelTaskManager(private val tranId: Long) : Closeable {
    /**
     * 放置任务动作
     */
    private fun putTask(action: () -> Unit) {
        _tasks += action
    }

    /**
     * 等待全部任务完成
     */
    override fun close() {
        join()
    }

    companion object {
        private val threadCurrentManager = ThreadLocal<ParallelTaskManager>()
        private val lastTranId = AtomicLong()
        private val pool: ExecutorService = Executors.newCachedThreadPool();
        private val tasksCache = AtomicReference<MutableList<() -> Unit>>()
        /**
         * The cached list is taken atomically, so two managers never receive the same list; an
         * empty slot yields a new list.
         */
        private fun getTasks() = tasksCache.getAndSet(null) ?: mutableListOf()

        private fun MutableList<() -> Unit>.releaseTasks() {
            clear()
            // The list goes back only if the slot is empty; otherwise it is dropped.
            tasksCache.compareAndSet(null, this)
        }

        /**
         * 创建事务。
         * 不支持多次嵌套
         */
        fun begin(): ParallelTaskManager {
            val current = threadCurrentManager.get()
            if (current != null) {
                throw NotSupportedException() //不支持多次嵌套
            } else {
                val newInstance = ParallelTaskManager(lastTranId.incrementAndGet())
                threadCurrentManager.set(newInstance)
                return newInstance
            }
        }

        /**
         * 添加任务
         * @param currentTranId 当前所属任务Id
         * @param action 任务动作
         * @return 任务的所属TranId
         */
        fun put(currentTranId: Long, action: () -> Unit): Long {
            val current = threadCurrentManager.get()
            if (current == null) {
                // Without a manager, the action runs at once on the caller's thread and 0 is
                // returned.
                action() //当前线程没有管理器
                return 0
            } else {
                val tranId = current.tranId
                // An action is queued only when the caller's id differs from this manager's id.
                if (currentTranId != tranId) {
                    //当前线程和正在处理的Id不一致，放入新任务
                    current.putTask(action)
                }
                return tranId
            }
        }
    }

    private val _tasks = getTasks()

    /**
     * 等待全部任务完成
     */
    fun join() {
        try {
            val size = _tasks.size
            val futures = arrayOfNulls<Future<*>>(size)
            for (i in 0 until size) {
                val task = _tasks[i]
                futures[i] = pool.submit(task)
            }
            for (future in futures) {
                // Each future is awaited in submission order with a 30-day timeout; a failed task
                // surfaces here as an ExecutionException and stops the wait for later futures.
                future?.get(30 * 24 * 3600L, TimeUnit.SECONDS)
            }
        } finally {
            // This runs even on failure, so the thread can call begin again.
            _tasks.releaseTasks()
            threadCurrentManager.set(null)
        }
    }
}
