/*
 * Query task for one cube partition that carries the partition's session and index. canQuickEnter
 * returns true only while the task is open, still has data, has no users and its workspace has no
 * writer.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace

internal class PartitionConcurrentQueryTask
(val querySession: QuerySession, val index: Int, subWorkspace: PartitionCubeWorkspace
) : ConcurrentQueryTask<PartitionCubeWorkspace>(subWorkspace) {
    @Volatile
    private var _canQuickEnter = true

    fun canQuickEnter(): Boolean {
        if (!isClosed && !isNotMoreData && userCount <= 0 && _canQuickEnter
                && cubeWorkspace.dataLock.notHasWriter()) {
            // Once a quick entry is granted the flag stays false, so later calls return false.
            _canQuickEnter = false
            return true
        }
        return false
    }
}
