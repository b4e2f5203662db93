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

    /**
     * The limit is checked before asking the parent, so the parent is never advanced past the last
     * row returned.
     */
    override fun next(): Boolean {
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
