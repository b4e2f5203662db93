/*
 * Runs computing tasks on a pool of one thread per available processor with an unbounded queue,
 * and wraps submitted callables in tasks that report whether a worker has started them.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.common.availableProcessors

class OlapThreadPoolExecutor(threadNamePrefix:String): ThreadPoolExecutor(
    // corePoolSize
    availableProcessors,
    // maximumPoolSize
    availableProcessors,
    // keepAliveTime
    5L,
    // unit
    TimeUnit.SECONDS,
    // workQueue
    LinkedBlockingQueue(),
    // threadFactory
    DefaultThreadFactory(threadNamePrefix)
) {
    init {
        // Core threads also exit after five idle seconds, so an idle pool keeps no threads.
        allowCoreThreadTimeOut(true)
    }

    override fun <V : Any?> newTaskFor(callable: Callable<V>): RunnableFuture<V> {
        return OlapFutureTask(callable)
    }

    class OlapFutureTask<V:Any?>: FutureTask<V> {

        @Volatile
        private var _isStarting:Boolean = false

        val isStarting:Boolean
        get() = _isStarting

        constructor(callable:Callable<V>): super(callable){

        }

        override fun run() {
            // Set before the callable runs and never reset, so it stays true once a worker enters
            // run.
            _isStarting = true
            super.run()
        }

    }
}
