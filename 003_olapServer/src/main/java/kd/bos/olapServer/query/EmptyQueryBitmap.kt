/*
 * Query bitmap with nothing set, where every word reads 0, allValueIsZero is true and close does
 * nothing.
 */
package kd.bos.olapServer.query

import java.io.Closeable

import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.storages.pools.NotSupportPool

@NotSupportPool
internal class EmptyQueryBitmap : IQueryBitmap, Closeable {

    companion object {
        val default = EmptyQueryBitmap()
    }

    override fun close() {

    }

    override val indexScanner: IIndexScanner
        get() = EmptyIndexScanner

    /**
     * Reports every index as empty, so one empty run uses up the whole allowed maxEmptyCount and
     * no valid run is ever found.
     */
    private object EmptyIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Int) = true

        override fun getNextEmptyCount(index: Int, maxEmptyCount: Int) = maxEmptyCount

        override fun getNextValidCount(index: Int, minValidCount: Int) = 0
    }

    override val allValueIsZero: Boolean
        get() = true

    override fun get(index: Int): Long {
        return 0
    }
}
