/*
 * Spreads a computing task over extra threads while the main thread keeps working: its loop polls
 * canContinue, and a poll may start one worker on the next unused resource container. Workers run
 * in a child OlapContext and record the first failure, which waitWorkersAndClose rethrows after
 * joining them and closing the task. reset must precede polling, since task is lateinit.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.Callable

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask

class ComputingWorkerStarter(private val ctx: ComputingContext, private val _privateResources: Array<ComputingResourceContainer>) : IContinueToken {
    private val parentOlapContext = OlapContext.currentContext
    private val parentToken = OlapContext.tryGetContext(IContinueToken::class.java) ?: CancellableToken.continueToken
    /**
     * Workers start at most one per 100 ms (100_000_000 ns), counted from the last reset or start.
     */
    private var _timeOutStamp = System.nanoTime() + 100_000_000
    private val jobs = ArrayList<OlapThreadPoolExecutor.OlapFutureTask<Unit>>()
    private var _resIndex = 1// 一个在主线程运行
    private val maxWorkerCount = _privateResources.size
    var cex: Exception? = null
    lateinit var task: ComputingTask

    fun reset(task: ComputingTask) {
        this.task = task
        _resIndex = 1
        jobs.clear()
        _timeOutStamp = System.nanoTime() + 100_000_000
    }
    override fun canContinue(): Boolean {
        parentToken.canContinue()

        // With four containers at most three workers start, because index 0 stays with the main
        // thread.
        if (_resIndex < maxWorkerCount &&
                System.nanoTime() > _timeOutStamp) {

            if (task.hasSomeJobs)
                startWorker()
        }

        return true
    }

    private fun startWorker() {
        val res = _privateResources[_resIndex++]
        // Captured so a later reset cannot change which task this worker runs.
        val currentTask = task
        jobs.add(ComputingTask.executor.submit(Callable {
            OlapContext.newContext(parentOlapContext, { currentTask.executeJob(res, ctx) },
                    {
                        val cancellable = OlapContext.tryGetContext(ICancellable::class.java)
                        cancellable?.cancel(it)
                        // Locks the starter so concurrently failing workers keep only the first
                        // exception.
                        synchronized(this) {
                            if (cex == null)
                                cex = it
                        }
                    })
        }) as OlapThreadPoolExecutor.OlapFutureTask<Unit>)

        _timeOutStamp = System.nanoTime() + 100_000_000
    }

    fun waitWorkersAndClose() {
        jobs.forEach {
            if (it.isStarting)
                it.get()
        }

        task.close()

        cex?.let { throw it }
    }
}
