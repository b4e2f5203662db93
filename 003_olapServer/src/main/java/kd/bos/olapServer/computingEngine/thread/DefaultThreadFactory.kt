/*
 * Creates non-daemon, normal-priority threads named by the prefix plus a counter from 1, e.g.
 * prefix1, prefix2, in the security manager's thread group when one is installed, otherwise in the
 * creating thread's group.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class DefaultThreadFactory(private val threadNamePrefix: String) : ThreadFactory {
    private val group: ThreadGroup
    private val threadNumber = AtomicInteger(1)

    init {
        val s = System.getSecurityManager()
        group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
    }

    override fun newThread(r: Runnable): Thread {
        val t = Thread(group, r, "$threadNamePrefix${threadNumber.getAndIncrement()}", 0)
        if (t.isDaemon) t.isDaemon = false
        if (t.priority != Thread.NORM_PRIORITY) t.priority = Thread.NORM_PRIORITY
        return t
    }
}
