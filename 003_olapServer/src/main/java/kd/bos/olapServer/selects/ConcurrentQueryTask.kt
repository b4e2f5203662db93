/*
 * Extends ConcurrentTask with a lazily created resource container shared by all jobs and a running
 * total of lock-wait time.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

open class ConcurrentQueryTask<T : AbstractCubeWorkspace>(val cubeWorkspace: T) : ConcurrentTask() {
    @Volatile
    private var _sharedContainer: TaskResourceContainer? = null
    @Volatile
    private var _lockTime: Long = 0

    val sharedResourceContainer: TaskResourceContainer
        get () {
            // Requesting the container after close throws IllegalArgumentException.
            require(!isClosed)
            // Double-checked creation: the volatile field is read without the lock and rechecked
            // under it, so only one container is created.
            return _sharedContainer ?: synchronized(this) {
                _sharedContainer ?: TaskResourceContainer(cubeWorkspace.resourcePool).also { _sharedContainer = it }
            }
        }

    val lockTime: Long
    get() = _lockTime

    fun addLockTime(time: Long) { synchronized(this) { _lockTime += time } }

    /**
     * Called once, from ConcurrentTask.close; clearing the field means a later read would not
     * reuse the closed container.
     */
    override fun closeSharedRes() {
        super.closeSharedRes()
        _sharedContainer?.close()
        _sharedContainer = null
    }
}
