/*
 * Runs one query across the partitions of a cube. The constructor optimizes the query filter and
 * matches it against the partition workspaces. It wraps each non-empty match in a numbered task
 * with its own query session. Readers created from this session claim tasks one at a time by
 * index: a first pass skips tasks that cannot be entered quickly, and a later pass takes any task
 * that can be entered. Lock time is summed over all tasks, and close closes every task.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.ModelOptimizer
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

class PartitionQuerySession(val cube: Cube, val query: Query, subCubeWorkspaces: Array<PartitionCubeWorkspace>,val isParallel:Boolean) : IQuerySession {
    private val _cubeQueryPartitions: Array<PartitionConcurrentQueryTask>

    init {
        // The optimized filter is written back to the query, so every per-partition session built
        // below shares it.
        query.filter = ModelOptimizer(query.filter).optimize()
        val matchPartitionQueryIterator = MatchCubeWorkspaceIterator(query.filter, cube, subCubeWorkspaces)
        val bufList = ArrayList<PartitionConcurrentQueryTask>()
        var index = 0
        while (matchPartitionQueryIterator.next()) {
            val subWorkspace = matchPartitionQueryIterator.curWorkspace
            val partitionFilter: Filter? = matchPartitionQueryIterator.curFilter
            // Partitions with no rows get no task, so task indexes run without gaps over non-empty
            // partitions only.
            if (subWorkspace.rowCount > 0) {
                bufList.add(PartitionConcurrentQueryTask(QuerySession(subWorkspace as AbstractCubeWorkspace, query, partitionFilter), index++, subWorkspace))
            }
        }
        _cubeQueryPartitions = bufList.toTypedArray()
    }

    /**
     * Starting after currentIndex, returns the first task that passes canQuickEnter and then
     * tryEnter, or null once past the last task; pass -1 to start at task 0.
     */
    internal fun getNextCubeQueryPartitionOnFirstLoop(currentIndex: Int): PartitionConcurrentQueryTask? {
        var i = currentIndex
        var selectedPartition: PartitionConcurrentQueryTask
        do {
            i++
            if (i >= _cubeQueryPartitions.size) {
                return null
            }
            selectedPartition = _cubeQueryPartitions[i]
        } while (!selectedPartition.canQuickEnter() || !selectedPartition.tryEnter())
        return selectedPartition
    }

    /**
     * Same scan without the canQuickEnter check, so it can take tasks the first pass went over.
     */
    internal fun getNextCubeQueryPartition(currentIndex: Int): PartitionConcurrentQueryTask? {
        var i = currentIndex
        do {
            i++
            if (i >= _cubeQueryPartitions.size) {
                return null
            }
        } while (!_cubeQueryPartitions[i].tryEnter())
        return _cubeQueryPartitions[i]
    }

    override fun createReader(): IQueryReader {
        return PartitionQueryReader(this)
    }

    override val lockTime: Long get() {
        var result: Long = 0
        for (item in _cubeQueryPartitions) {
            result += item.lockTime
        }
        return result
    }

    override fun close() {
        for (item in _cubeQueryPartitions) {
            item.close()
        }
    }
}
