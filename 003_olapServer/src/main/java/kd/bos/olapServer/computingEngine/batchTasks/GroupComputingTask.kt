/*
 * Runs a fixed array of child tasks as one task: starting, executing and closing are forwarded to
 * each child in array order. Lock time is the sum of the children's lock times, which is 0 for an
 * empty array.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer

internal class GroupComputingTask(
    private val tasks: Array<ComputingTask>
): ComputingTask() {
    /**
     * 任务启动，准备计算之前做的工作
     */
    override fun onStarting() {
        tasks.forEach { task ->
            task.onStarting()
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer,
        ctx: ComputingContext) {
        tasks.forEach { task ->
            task.executeJob(res, ctx)
        }
    }

    override fun closeCore() {
        for (task in tasks) {
            task.close()
        }
    }

    override fun getLockTime(): Long {
        return tasks.sumOf(ComputingTask::getLockTime)
    }

}
