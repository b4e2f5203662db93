/*
 * Limits the rows a query reader returns by wrapping it and stopping after a fixed count, passing
 * fields and close through to the wrapped reader.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.ISelectFieldCollection

internal class TopRowQueryReader(private val parent: IQueryReader, private val top: Long) : IQueryReader {
    private var outputRowCount: Int = 0

    init {
        require(top > 0L) { "top value must equals or more than zero" }
    }

    override val selectFields: ISelectFieldCollection
        get() = parent.selectFields

    override fun next(): Boolean {
        // The count is checked before parent.next(), so once the limit is reached the parent is
        // not advanced.
        return if (this.outputRowCount < top && parent.next()) {
            ++outputRowCount
            true
        } else {
            false
        }
    }

    override fun close() {
        parent.close()
    }
}

/**
 * A top of 0 returns the reader unchanged; otherwise the read must not be parallel, and if a check
 * fails the reader is closed before the exception is rethrown.
 */
internal fun IQueryReader.top(top: Long, isParallel: Boolean): IQueryReader {
    return try {
        if (top != 0L) {
            require(!isParallel)
            TopRowQueryReader(this, top)
        } else this
    } catch (ex: Exception) {
        close()
        throw ex
    }
}
