/*
 * Base class for batch computing jobs, with a small lifecycle kept in an AtomicReference. A task
 * starts Ready, and executeJob runs the subclass's executeJobCore only while it is Ready.
 * Afterwards the state moves to DataSourceEnd even if the core throws, so later executeJob calls
 * do nothing. close marks the task Finished and calls closeCore on its first call only.
 * hasSomeJobs reports whether the task is still Ready.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.io.Closeable
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.OlapThreadPoolExecutor

abstract class ComputingTask : Closeable {
    private enum class ComputingTaskStates {
        Ready,
        DataSourceEnd, // 所有子数据源读取线程已通知数据源已读完

        Finished  // 已下任务并释放任务占用的资源
    }

    companion object {
        val executor = OlapThreadPoolExecutor("computingThread-")

        private val TASK_ID = AtomicInteger()

    }

    private val _states = AtomicReference(ComputingTaskStates.Ready)
    private val taskId = 0

    private var _isClosed = false

    val hasSomeJobs: Boolean
        get() = _states.get() == ComputingTaskStates.Ready

    /**
     * Volatile, so a value written on one thread is seen by the pool threads that read it.
     */
    @Volatile    var nextTask:ComputingTask? = null

    open fun onStarting() {
    }

    private fun canCreate() : Boolean{
       return _states.get() == ComputingTaskStates.Ready
    }

    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        // After the core returns or throws, the finally block takes the state out of Ready, so the
        // core runs at most once.
        if (canCreate()) {
            try {
                executeJobCore(res, ctx)
            } finally {
                iHaveFinished()
            }
        }
    }

    protected abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    protected open val name : String
        get(){
            return this.javaClass.simpleName
        }

    private val workerName :String
        get(){
            return Thread.currentThread().id.toString()
        }

    private fun printDebugInfo(info:String){
        val text = "${Instant.now()} $workerName Task:[$taskId],  $info"
        println(text)
    }

    private fun iHaveFinished(){
        // compareAndSet rather than set, so a task already closed as Finished is not moved back to
        // DataSourceEnd.
        _states.compareAndSet(ComputingTaskStates.Ready, ComputingTaskStates.DataSourceEnd)
    }


    protected open fun closeCore(){ }


    override fun close() {
        // The _isClosed guard makes repeated close calls no-ops. Finished is set before closeCore,
        // so hasSomeJobs and executeJob already treat the task as done while its resources are
        // released.
        if (!_isClosed) {
            _states.set(ComputingTaskStates.Finished)
            closeCore()
            _isClosed = true
        }
    }

    val isClosed: Boolean
        get() = _isClosed

    open fun getLockTime(): Long {
        return 0
    }
}
