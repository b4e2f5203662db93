/*
 * Holds a bit set longer than 128 bits as a LongArray and builds each result of or, and and clone
 * as a new instance, leaving both operands unchanged.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * 不可变位链表(超过128位)
 *
 * @param size 长度
 */
internal class ImmutableBitSetMore(
    size: Int,
    val value: LongArray
) : ImmutableBitSet(size) {

    /**
     * 如果此长度的所有位都为 false 则返回 true
     *
     */
    override val isEmpty: Boolean
        get() = value.all { it == 0L }

    /**
     * 位或运算
     *
     * @param other 另一个不可变位链表
     * @return 位或运算完成的结果
     */
    override infix fun or(other: ImmutableBitSet): ImmutableBitSet {
        // Only another multi-word set is accepted; the loop walks this set's words and reads the
        // other's at the same index, so both need the same word count, and the result keeps this
        // size.
        if (other !is ImmutableBitSetMore) throw NotSupportedException()
        val newValue = LongArray(value.size)
        for (idx in value.indices) {
            newValue[idx] = value[idx] or other.value[idx]
        }
        return ImmutableBitSetMore(size, newValue)
    }

    /**
     * 位与运算
     *
     * @param other 另一个不可变位链表
     * @return 位与运算完成的结果
     */
    override infix fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetMore) throw NotSupportedException()
        val newValue = LongArray(value.size)
        for (idx in value.indices) {
            newValue[idx] = value[idx] and other.value[idx]
        }
        return ImmutableBitSetMore(size, newValue)
    }

    /**
     * 克隆当前对象，但两个对象各自将消耗自己的内存；两个对象互不影响
     *
     * @return 克隆的对象
     */
    override fun clone(): ImmutableBitSet = ImmutableBitSetMore(size, value.copyOf())

    override fun toString(): String {
        return super.toString(value)
    }
}
