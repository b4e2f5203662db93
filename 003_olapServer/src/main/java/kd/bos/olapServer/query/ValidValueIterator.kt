/*
 * Walks a range of word indexes over a bitmap, stopping only on words with at least one bit set,
 * and exposes that word's index and value.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexValueIterator

import kotlin.collections.IntIterator

internal class ValidValueIterator(private val list: IImmutableBitmap, private val indexRange: IntIterator) : IIndexValueIterator {
    private var _index = -1
    private var _value: Long = 0

    override fun next(): Boolean {
        // Zero words are skipped: words [0, 5, 0, 9] over the range 0..3 yield (1, 5) and then (3,
        // 9).
        while (indexRange.hasNext()) {
            val index = indexRange.nextInt()
            val value = list[index]
            if (value != 0L) {
                _index = index
                _value = value
                return true
            }
        }
        // Once the range is used up, index resets to -1 and value to 0.
        _index = -1
        _value = 0
        return false
    }

    override val index: Int
        get() = _index
    override val value: Long
        get() = _value
}
