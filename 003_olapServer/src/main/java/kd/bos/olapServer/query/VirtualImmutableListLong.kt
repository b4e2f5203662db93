/*
 * Presents a list of ints as a read-only bitmap built on demand: bit i of word k is set when the
 * filter matches data value k*64+i. Each get fills a reused 64-int scratch array with the word's
 * data values and tests them one by one. close releases the data list only when it is closeable.
 */
package kd.bos.olapServer.query

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableBitmapWithCount
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.common.bitCountToLongCount
import kd.bos.olapServer.tools.Res

internal open class VirtualImmutableListLong(private val dataList: IImmutableListInt, private val numberSetFilter: INumberSetFilter) : IImmutableBitmapWithCount, Closeable {
    private val _arrayCache = IntArray(64)

    override fun get(index: Int): Long {
        // Each long packs the filter results of 64 consecutive data values
        val dataIndexBegin = index shl 6
        val bitCount = dataList.count
        if (dataIndexBegin in 0 until bitCount) {
            // The last word may be partial: with 130 values, word 2 begins at 128 and ends at 128
            // + 130 % 64 = 130, so only bits 0 and 1 can be set.
            val dataIndexEnd = if (dataIndexBegin + 64 > bitCount) dataIndexBegin + bitCount % 64 else dataIndexBegin + 64
            val array = _arrayCache
            // The end index passed here is the last index included.
            dataList.batchGet(dataIndexBegin, dataIndexEnd - 1, array)
            var result: Long = 0
            for (i in 0 until dataIndexEnd - dataIndexBegin) {
                val obj = array[i]
                if (numberSetFilter.match(obj)) {
                    result = result or (1L shl i)
                }
            }
            return result
        }
        throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
    }

    /**
     * Number of bits used in the last word, 0 when the data count is a multiple of 64.
     */
    override val bitRemCount: Int
        get() = dataList.count % 64

    override val count: Int
        get() = bitCountToLongCount(dataList.count)

    override fun close() {
        (dataList as? Closeable)?.close()
    }
}
