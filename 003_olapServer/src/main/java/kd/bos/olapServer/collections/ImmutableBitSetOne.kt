package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * 不可变位链表(不超过64位)
 *
 * @param size  长度
 * @property f1 链表值
 */
internal class ImmutableBitSetOne(size: Int, val f1: Long) : ImmutableBitSet(size) {
    /**
     * 如果此长度的所有位都为 false 则返回 true
     *
     */
    override val isEmpty: Boolean
        get() = f1 == 0L

    /**
     * 位或运算
     *
     * @param other 另一个不可变位链表
     * @return 位或运算完成的结果
     */
    override infix fun or(other: ImmutableBitSet): ImmutableBitSet {
        // A set of another subclass throws even for an equal size. The result keeps the receiver's
        // size.
        if (other !is ImmutableBitSetOne) throw NotSupportedException()
        return ImmutableBitSetOne(size, this.f1 or other.f1)
    }

    /**
     * 位与运算
     *
     * @param other 另一个不可变位链表
     * @return 位与运算完成的结果
     */
    override infix fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetOne) throw NotSupportedException()
        return ImmutableBitSetOne(size, this.f1 and other.f1)
    }

    /**
     * 克隆当前对象，但两个对象各自将消耗自己的内存；两个对象互不影响
     *
     * @return 克隆的对象
     */
    override fun clone(): ImmutableBitSet = ImmutableBitSetOne(size, this.f1)

    override fun toString(): String {
        // Wrapped so the shared formatter reads word 0 for every idx below 64.
        return super.toString(longArrayOf(f1))
    }
}
