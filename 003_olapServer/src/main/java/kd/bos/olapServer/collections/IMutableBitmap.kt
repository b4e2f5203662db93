/*
 * A bitmap that grows by whole 64-bit values and can rewrite its last value or remainder count in
 * place.
 */
package kd.bos.olapServer.collections

interface IMutableBitmap : IImmutableBitmapWithCount {
    fun add(value: Long): Int

    /**
     * 最后一个点(数量不变只更新值)
     */
    fun updateLastValue(lastValue: Long)

    /**
     * 设置剩余数量(数量不变只更新值)
     */
    fun updateBitRemCount(bitRemCount: Int)
}
