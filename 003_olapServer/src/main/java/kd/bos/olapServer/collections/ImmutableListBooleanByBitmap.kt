/*
 * Read-only boolean list over a bitmap of 64-bit words, caching the last word read so consecutive
 * reads within one word touch the bitmap once.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.getBit

internal class ImmutableListBooleanByBitmap(private val bitmap: IImmutableBitmap, private val bitCount: Int)
    : IImmutableListBoolean {

    /**
     * -1 marks that no word is cached yet.
     */
    private var _lastGetLongIndex = -1
    private var _lastGetLongValue = 0L

    override val count: Int get() = bitCount

    override operator fun get(index: Int): Boolean {
        require(index in 0 until bitCount)
        // Index 130 gives word 2 (130 shr 6) and bit 2 (130 % 64).
        val longIndex = index shr 6
        val longValue: Long
        if (longIndex == _lastGetLongIndex)
            longValue = _lastGetLongValue
        else {
            longValue = bitmap[longIndex]
            _lastGetLongIndex = longIndex
            _lastGetLongValue = longValue
        }
        return longValue.getBit(index % 64)
    }
}
