/*
 * Pairs one cube's queued redo records with a compare-and-set flag. Only one thread can hold the
 * latch at a time, and the thread whose tryLatch returned true must later call unLatch.
 */
package kd.bos.olapServer.replication

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单个cube的redo队列
 */
class CubeRedoQueue {
    val recordQueue = ConcurrentLinkedQueue<RedoRecord>()
    private val isReplying = AtomicBoolean(false)

    /**
     * 尝试获取同步锁,可以用用于保证cube级别的redo操作回放时具有缓存一致性
     * @return 返回true表示此线程获得了锁
     */
    fun tryLatch() = isReplying.compareAndSet(false, true)

    /**
     * 释放同步锁
     */
    fun unLatch() {
        isReplying.set(false)
    }
}
