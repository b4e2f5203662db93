/*
 * A query bitmap in which every index is valid. get returns -1L, with all 64 bits set, for any
 * index, and the scanner reports no empty positions. close and clone hold nothing to release.
 */
package kd.bos.olapServer.query

import java.io.Closeable
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap

class AllValidQueryBitmap : IQueryBitmap, Closeable, ICloneable<AllValidQueryBitmap> {
    override val indexScanner: IIndexScanner
        get() = AllValidIndexScanner()
    override val allValueIsZero = false

    override fun get(index: Int) = -1L

    override fun close() = Unit

    override fun clone() = AllValidQueryBitmap()

    private class AllValidIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Int) = false

        override fun getNextEmptyCount(index: Int, maxEmptyCount: Int) = 0

        // Nothing is ever empty, so the count is exactly the requested minimum.
        override fun getNextValidCount(index: Int, minValidCount: Int) = minValidCount

    }
}
