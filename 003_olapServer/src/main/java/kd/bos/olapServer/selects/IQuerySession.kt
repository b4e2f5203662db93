package kd.bos.olapServer.selects

import java.io.Closeable

/**
 * A query prepared on a cube workspace; readers created from it share its work.
 */
interface IQuerySession : Closeable {
    fun createReader(): IQueryReader

    /**
     * Time spent waiting for the read locks, in nanoseconds.
     */
    val lockTime: Long
}
