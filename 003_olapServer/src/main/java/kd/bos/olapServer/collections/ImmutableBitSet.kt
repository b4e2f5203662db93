/*
 * Defines an immutable fixed-length bit set and factories that choose a form by length: up to 64
 * bits in one Long, up to 128 in two, longer in a LongArray. Bit i lives in word i/64 at offset
 * i%64. The create functions start from an all-false or all-true pattern, with unused high bits of
 * the last word cleared, then change the listed positions.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

/**
 * 不可变位链表
 *
 * @param size 长度
 */
abstract class ImmutableBitSet(val size: Int) {

    /**
     * 如果此长度的所有位都为 false 则返回 true
     *
     */
    abstract val isEmpty: Boolean

    /**
     * 位或运算
     *
     * @param other 另一个不可变位链表
     * @return 位或运算完成的结果
     */
    abstract infix fun or(other: ImmutableBitSet): ImmutableBitSet

    /**
     * 位与运算
     *
     * @param other 另一个不可变位链表
     * @return 位与运算完成的结果
     */
    abstract infix fun and(other: ImmutableBitSet): ImmutableBitSet

    /**
     * 克隆当前对象，但两个对象各自将消耗自己的内存；两个对象互不影响
     *
     * @return 克隆的对象
     */
    abstract fun clone(): ImmutableBitSet

    abstract override fun toString(): String

    /**
     * Lists the indices of set bits in ascending order, so bits 0 and 3 print as {0,3}; no comma
     * is written while only the opening brace is in the builder.
     */
    protected fun toString(value: LongArray): String {
        val handle = StringBuilder("{")
        for (idx in 0 until size) {
            if (value[idx / 64].getBit(idx % 64)) {
                if (handle.length > 1) {
                    handle.append(',')
                }
                handle.append(idx)
            }
        }
        handle.append('}')
        return handle.toString()
    }

    companion object {
        /**
         * 创建一个不可变位链表，所有位初始为 false
         *
         * @param size 元素数量
         * @return 不可变位链表
         */
        fun create(size: Int): ImmutableBitSet {
            // The word count (size-1)/64+1 rounds up, so size 130 needs 3 words while size 128
            // stays in the two-word form.
            return when {
                size < 0 -> throw NotSupportedException()
                size <= 64 -> ImmutableBitSetOne(size, 0L)
                size <= 128 -> ImmutableBitSetTwo(size, 0L, 0L)
                else -> ImmutableBitSetMore(size, LongArray((size - 1) / 64 + 1) { 0L })
            }
        }

        /**
         * 创建不可变的 false/null 链表，并除去某些位置，这个位置将变为 true
         *
         * @param size       链表长度
         * @param trueArray 将被标记为 true 的位数组
         * @return 不可变位链表
         */
        fun createWithTrue(size: Int, trueArray: IntArray): ImmutableBitSet {
            return createWithCore(size, trueArray, true)
        }

        /**
         * 创建一个不可变的 true/full 链表，并除去某些位置，这个位置将变为 false
         *
         * @param size        链表长度
         * @param falseArray 将被标记为 false 的数组
         * @return 不可变位链表
         */
        fun createWithFalse(size: Int, falseArray: IntArray): ImmutableBitSet {
            return createWithCore(size, falseArray, false)
        }

        /**
         * 创建所有位都为 true 的不可变链表
         * @param size        链表长度
         * @return 全真链表
         */
        fun createAlwaysTrue(size: Int): IImmutableListBoolean {
            return AlwaysTrueList(size)
        }

        /**
         * 初始化值堆
         *
         * @param size        链表长度
         * @param indexArray  特殊索引
         * @param call        位运算函数
         * @param value       目标值堆
         */
        private fun initValueCore(size: Int, indexArray: IntArray, value: LongArray, call: (Long, Int) -> Long) {
            // Every index must lie in [0, size) or a runtime exception is raised; a repeated index
            // just applies the same change to the same bit again.
            for (elem in indexArray) {
                when {
                    0 > elem || size <= elem -> throw Res.getRuntimeException(Res.MutableBitSetException_1, elem, size)
                    else -> value[elem / 64] = call(value[elem / 64], elem % 64)
                }
            }
        }

        private fun createWithCore(size: Int, indexArray: IntArray, boolFlg: Boolean): ImmutableBitSet {
            // createWithTrue applies setTrue to an all-false start; createWithFalse applies
            // setFalse to an all-true start.
            val call = when {
                boolFlg -> Long::setTrue
                else -> Long::setFalse
            }
            return when {
                size < 0 -> throw NotSupportedException()
                size <= 64 -> {
                    // Shifting -1 left then unsigned right by 64-size keeps only the low size
                    // bits, e.g. size 10 leaves ten ones (0x3FF).
                    val value = when {
                        boolFlg -> longArrayOf(0L)
                        else    -> longArrayOf(-1L shl (64 - size) ushr (64 - size))
                    }
                    initValueCore(size, indexArray, value, call)
                    ImmutableBitSetOne(size, value[0])
                }
                size <= 128 -> {
                    // For sizes 65 to 128 the count 64-size is negative and the JVM uses only its
                    // low six bits, so size 100 shifts by 28 and the second word keeps its low 36
                    // bits.
                    val value = when {
                        boolFlg -> longArrayOf(0L, 0L)
                        else    -> longArrayOf(-1L, (-1L shl (64 - size)) ushr (64 - size))
                    }
                    initValueCore(size, indexArray, value, call)
                    ImmutableBitSetTwo(size, value[0], value[1])
                }
                else -> {
                    val value = LongArray((size - 1) / 64 + 1) { if (boolFlg) 0L else -1L }
                    // 清除最后一个元素中超出长度的位
                    if (!boolFlg) {
                        // For size 200 the last of four words keeps 200%64 = 8 low bits; when size
                        // is a multiple of 64, blankSize is 64, which the JVM treats as a shift of
                        // 0, leaving the word all ones.
                        val blankSize = 64 - size % 64
                        value[value.lastIndex] = (-1L shl blankSize) ushr blankSize
                    }
                    initValueCore(size, indexArray, value, call)
                    ImmutableBitSetMore(size, value)
                }
            }
        }
    }
}
