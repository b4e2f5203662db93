/*
 * Streams query rows across cube partitions one at a time: next() advances the current partition's
 * row iterator, and when that runs out it moves to another partition that has rows. The session
 * picks partitions in two phases, first the first-loop picker and then, once that returns null,
 * the regular picker started from -1. Each chosen partition is wrapped in a ConcurrentQueryJob,
 * and the previous job is exited before the next partition is looked up. The select field proxies
 * are repointed at each new partition's columns, so callers use one field collection for the whole
 * read.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.storages.PartitionCubeWorkspace

internal class PartitionQueryReader(private val session: PartitionQuerySession) : IQueryReader {
    private val _selectFields: PartitionSelectFieldCollection
    /**
     * Job for the partition being read; null until a partition is entered.
     */
    private var _currentPartitionJob: ConcurrentQueryJob<PartitionCubeWorkspace, PartitionConcurrentQueryTask>? = null
    private var _currentQueryIterator: IRowIndexIterator = IRowIndexIterator.Empty
    /**
     * True while partitions come from the first-loop picker; it turns false once that picker
     * returns null.
     */
    private var _isFirstLoopPartition = true

    init {
        _selectFields = PartitionSelectFieldCollection(session.query)
    }

    override val selectFields: ISelectFieldCollection
        get() = _selectFields

    override fun next(): Boolean {
        // the next partition's iterator is already positioned on its first row
        return _currentQueryIterator.next() || nextPartitionCubeWorkspace()
    }

    private fun nextPartitionCubeWorkspace(): Boolean {
        while (true) {
            // Exits the finished job and uses its partition index as the starting point for the
            // search; -1 means no partition has been read yet.
            var currentPartitionIndex: Int = _currentPartitionJob?.let { job ->
                job.exit()
                job.task.index
            } ?: -1
            var nextCubePartition: PartitionConcurrentQueryTask? = null
            if (_isFirstLoopPartition) {
                nextCubePartition = session.getNextCubeQueryPartitionOnFirstLoop(currentPartitionIndex)
                // The first-loop phase is used up, so the regular picker is queried with -1, as if
                // no partition had been read.
                if (nextCubePartition == null) {
                    _isFirstLoopPartition = false
                    _currentPartitionJob = null
                    currentPartitionIndex = -1
                }
            }
            nextCubePartition = nextCubePartition ?: session.getNextCubeQueryPartition(currentPartitionIndex)

            // 查询完毕
            nextCubePartition ?: return false

            val nextJob = ConcurrentQueryJob(nextCubePartition)
            _currentPartitionJob = nextJob
            val res = nextJob.currentThreadResourceContainer


            // A parallel session builds its iterator from the job itself; otherwise the iterator
            // is built from the job's current-thread resource container.
            val currentItr =
                    if (session.isParallel)
                        nextCubePartition.querySession.buildForParallel(nextJob)
                    else
                        nextCubePartition.querySession.build(res)

            // An empty partition sends the loop round again; the job just created is exited at the
            // top of the next pass.
            if (!currentItr.next()) continue//跳过空分区
            val fieldsBuilder = SelectFieldCollectionBuilder(res, nextCubePartition.querySession.workspace.rowCount, currentItr)

            // The shared proxy fields are repointed at this partition's columns before the
            // iterator is stored, so the first row can be read as soon as this returns true.
            _selectFields.updateProxyField(nextCubePartition.cubeWorkspace, fieldsBuilder, nextCubePartition.querySession)
            _currentQueryIterator = currentItr

            return true
        }
    }

    /**
     * Only the current job is closed here; each earlier job was exited when the reader moved past
     * it.
     */
    override fun close() {
        _currentPartitionJob?.close()
    }
}
