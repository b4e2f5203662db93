/*
 * Counts participants of a shared task and closes it once. tryEnter admits a participant only
 * while the task is neither closed nor finished. exit marks the task finished and closes it when
 * the count drops to zero, and close runs closeSharedRes at most once.
 */
package kd.bos.olapServer.selects

import java.io.Closeable

open class ConcurrentTask : Closeable {
    @Volatile
    private var _isNotMoreData: Boolean = false
    val isNotMoreData get() = _isNotMoreData

    @Volatile
    private var _isClosed: Boolean = false
    val isClosed get() = _isClosed

    @Volatile
    private var _userCount = 0
    val userCount get() = _userCount

    fun tryEnter(): Boolean = tryEnterCore()

    private @Synchronized fun tryEnterCore(): Boolean {
        return if (!_isClosed && !_isNotMoreData) {
            _userCount++
            true
        } else {
            false
        }
    }

    fun exit() {
        if (exitCore()) {
            close()
        }
    }

    private @Synchronized fun exitCore(): Boolean {
        // The first exit marks the task as having no more data, so no new participant can enter
        // even while others are still reading.
        _isNotMoreData = true
        _userCount--
        return _userCount == 0
    }

    override fun close() {
        if (closeCore()) {
            closeSharedRes()
        }
    }

    protected open fun closeSharedRes() {
    }

    /**
     * Runs under the lock, so among concurrent close calls exactly one sees true.
     */
    private @Synchronized fun closeCore(): Boolean {
        return if (!_isClosed) {
            _isClosed = true
            true
        } else {
            false
        }
    }
}
