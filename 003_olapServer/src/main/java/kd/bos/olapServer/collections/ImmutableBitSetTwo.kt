package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * 不可变位链表(64 - 128之间)
 *
 * @param size 长度
 */
internal class ImmutableBitSetTwo(size: Int, val f1: Long, val f2: Long) : ImmutableBitSet(size) {

    /**
     * 如果此长度的所有位都为 false 则返回 true
     *
     */
    override val isEmpty: Boolean
        get() {
            // f1 holds bits 0-63 and f2 holds bits 64 up to size-1.
            return this.f1 == 0L && f2 == 0L
        }

    /**
     * 位或运算
     *
     * @param other 另一个不可变位链表
     * @return 位或运算完成的结果
     */
    override infix fun or(other: ImmutableBitSet): ImmutableBitSet {
        // Both operands must be ImmutableBitSetTwo. The result takes the receiver's size, and the
        // words are combined pairwise.
        if (other !is ImmutableBitSetTwo) throw NotSupportedException()
        return ImmutableBitSetTwo(size, this.f1 or other.f1, this.f2 or other.f2)
    }

    /**
     * 位与运算
     *
     * @param other 另一个不可变位链表
     * @return 位与运算完成的结果
     */
    override infix fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetTwo) throw NotSupportedException()
        return ImmutableBitSetTwo(size, this.f1 and other.f1, this.f2 and other.f2)
    }

    /**
     * 克隆当前对象，但两个对象各自将消耗自己的内存；两个对象互不影响
     *
     * @return 克隆的对象
     */
    override fun clone(): ImmutableBitSet = ImmutableBitSetTwo(size, this.f1, this.f2)

    override fun toString(): String {
        // f1 becomes word 0 and f2 word 1, matching the idx/64 lookup.
        return super.toString(longArrayOf(this.f1, this.f2))
    }
}
