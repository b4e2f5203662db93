/*
 * Reads one query's result rows. Construction takes the workspace read lock through
 * ConcurrentQueryJob, builds a parallel or serial row-index iterator, and builds one select field
 * per dimension and per measure, plus an optional row-index field. next advances the iterator and,
 * once it runs dry, closes the job so the lock and resources are released.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.AbstractCubeWorkspace

internal class BasicQueryReader(val session: QuerySession, queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>, isParallel: Boolean)
    : ConcurrentQueryJob<AbstractCubeWorkspace, ConcurrentQueryTask<AbstractCubeWorkspace>>(queryTask),
        IQueryReader
{
    private val queryRowIndexIterator: IRowIndexIterator
    override val selectFields: ISelectFieldCollection

    init {
        val resources = ArrayList<AutoCloseable>()
        val res = ManagedResourceList(resources)
        try {
            // Registering itself means a failure later in construction also closes the job,
            // releasing the read lock and the task entry taken by the base constructor.
            res.put(this)
            queryRowIndexIterator = if (isParallel) {
                session.buildForParallel(this)
            } else {
                session.build(currentThreadResourceContainer)
            }
            val builder = SelectFieldCollectionBuilder(currentThreadResourceContainer, session.workspace.rowCount, queryRowIndexIterator)
            val query = session.query
            selectFields = SelectFieldCollection().apply {
                query.dimensions.forEach { add(builder.buildSelectField(it, session)) }
                query.measures.forEach { add(builder.buildSelectField(it)) }
                // The row-index field, when requested, is appended after all measures.
                if (query.includeRowIndexField) add(RowIndexSelectFieldProxy(0, builder.buildRowIndexSelectField()))
            }
        } catch (ex: Exception) {
            // Closes everything registered so far before rethrowing, because the caller never
            // receives a reader it could close.
            resources.forEach { it.close() }
            throw ex
        }
    }

    // exit always returns false, so the final call both releases resources and reports that there
    // is no row.
    override fun next(): Boolean = queryRowIndexIterator.next() || exit()
}
