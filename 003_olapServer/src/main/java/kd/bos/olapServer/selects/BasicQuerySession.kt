/*
 * Prepares a query for reading. The filter is optimised and written back into the query before the
 * real session is built, and one ConcurrentQueryTask is shared by every reader this session
 * creates.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.query.models.ModelOptimizer
import kd.bos.olapServer.storages.AbstractCubeWorkspace

internal class BasicQuerySession(workspace: AbstractCubeWorkspace, private val query: Query, private val isParallel: Boolean) : IQuerySession {
    private val _realQuerySession: QuerySession
    private val _queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>

    init {
        val optimizer = ModelOptimizer(query.filter)
        query.filter = optimizer.optimize()
        _realQuerySession = QuerySession(workspace, query)
        _queryTask = ConcurrentQueryTask(workspace)
    }

    override fun createReader(): IQueryReader {
        // Once the task is closed or any reader has finished, tryEnter fails and an
        // EmptyQueryReader is returned instead of running the query again.
        return if (_queryTask.tryEnter()) {
            BasicQueryReader(_realQuerySession, _queryTask, isParallel)
        } else {
            EmptyQueryReader(query)
        }
    }

    override fun close() {
        _queryTask.close()
    }

    override val lockTime: Long
        get() = _queryTask.lockTime
}
