package kd.bos.olapServer.backup

import kd.bos.olapServer.storages.ICubeDataLock
import kotlin.io.use

/**
 * Only init takes the lock; every other member forwards straight to real without it.
 */
internal class QueryLockBackupItem(private val real: IBackupItem, private val dataLock: ICubeDataLock) : IBackupItem by real {
    override fun init(parallelTasks: MutableList<() -> Unit>) {
        // hold the cube read lock while the wrapped item initialises
        dataLock.readLock.use {
            real.init(parallelTasks)
        }
    }
}
