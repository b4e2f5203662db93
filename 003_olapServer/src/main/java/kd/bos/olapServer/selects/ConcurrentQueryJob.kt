/*
 * Represents one participant in a ConcurrentQueryTask. It holds the workspace read lock from
 * construction until close, lazily owns its own resource container and hands out the task's shared
 * container. close is idempotent and also exits the task, which closes the shared resources once
 * the last participant leaves.
 */
package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.query.ITaskResourceContainerProvider
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

internal open class ConcurrentQueryJob<TWorkspace : AbstractCubeWorkspace, TTask : ConcurrentQueryTask<TWorkspace>>
    constructor(val task: TTask)
    : ITaskResourceContainerProvider, Closeable
{
    private var _readLock: Closeable?
    private var _currentThreadResourceContainer: TaskResourceContainer? = null
    private var _isClosed: Boolean = false

    // Created from the workspace resource pool on first access and closed in close.
    override val currentThreadResourceContainer: TaskResourceContainer
        get() = _currentThreadResourceContainer ?: run {
            val newContainer = TaskResourceContainer(task.cubeWorkspace.resourcePool)
            _currentThreadResourceContainer = newContainer
            newContainer
        }

    override val sharedResourceContainer: TaskResourceContainer
        get() = task.sharedResourceContainer

    init {
        val start = System.nanoTime()
        _readLock = task.cubeWorkspace.dataLock.readLock
        // Time spent acquiring the read lock is added to the task's total, which BasicQuerySession
        // exposes as lockTime.
        task.addLockTime(System.nanoTime() - start)
    }

    fun exit() : Boolean {
        close()
        return false
    }

    override fun close() {
        if (!_isClosed) {
            task.exit()
            _readLock?.close()
            _currentThreadResourceContainer?.close()
            _isClosed = true
        }
    }
}
