/*
 * Represents the set of matching cells as a bitmap and combines such sets with and/or. MatchBitmap
 * wraps a BitSet; EmptyBitmap matches no index, while FullBitmap and StoredFullBitmap match every
 * index. Each and/or checks the other operand's kind first, so combinations involving empty or
 * full sets skip work on bits. Only MatchBitmap-with-MatchBitmap combines bits, and it does so on
 * a clone, so neither operand changes. Combinations a type does not handle throw
 * NotSupportedException.
 */
package kd.bos.olapServer.query.match

import java.util.BitSet

import kd.bos.olapServer.common.NotSupportedException

/**
 * 抽象的进行匹配的比较成员的集合
 */



abstract class AbstractMatchBitmap {
    abstract fun and(other: AbstractMatchBitmap): AbstractMatchBitmap
    abstract fun or(other: AbstractMatchBitmap): AbstractMatchBitmap
    /**
     * Returns the first matching index at or after fromIndex, or -1 when none remains, the same
     * contract as BitSet.nextSetBit.
     */
    abstract fun nextSetBit(fromIndex: Int): Int
    abstract fun isMark(index: Int): Boolean

    companion object {
        /**
         * The BitSet is wrapped as is, not copied, so the caller should not change it afterwards.
         */
        fun create(bitMap: BitSet): AbstractMatchBitmap = MatchBitmap(bitMap)
    }
    class MatchBitmap(private val bitMap: BitSet) : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap ->
                    EmptyBitmap
                StoredFullBitmap,
                FullBitmap ->
                    this
                is MatchBitmap -> {
                    // Cloning keeps both operands unchanged. An empty intersection collapses to
                    // EmptyBitmap so later combinations take the shortcut branches: {1,3} and
                    // {3,5} gives {3}, but {1} and {2} gives EmptyBitmap.
                    val result = this.bitMap.clone() as BitSet
                    result.and(other.bitMap)
                    if (result.isEmpty)
                        EmptyBitmap
                    else
                        MatchBitmap(result)
                }
                else ->
                    throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap ->
                    this
                FullBitmap ->
                    FullBitmap
                is MatchBitmap -> {
                    // No collapse is needed here, because the union of a non-empty set with
                    // anything is non-empty.
                    val result = this.bitMap.clone() as BitSet
                    result.or(other.bitMap)
                    MatchBitmap(result)
                }
                StoredFullBitmap ->
                    throw NotSupportedException()
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return bitMap.nextSetBit(fromIndex)
        }

        override fun isMark(index: Int): Boolean {
            return bitMap[index]
        }
    }

    /**
     * The set with no matches: and with anything stays empty, and or with anything yields the
     * other operand unchanged.
     */
    object EmptyBitmap : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return EmptyBitmap
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return other
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return -1
        }

        override fun isMark(index: Int): Boolean {
            return false
        }
    }

    /**
     * The set matching every index. nextSetBit echoes fromIndex and never returns -1, so a caller
     * walking matches must stop at its own upper bound.
     */
    object FullBitmap : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return other
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return FullBitmap
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return fromIndex
        }

        override fun isMark(index: Int): Boolean {
            return true
        }
    }

    /**
     * Also matches every index, but and keeps StoredFullBitmap when the other side is full, and or
     * with a MatchBitmap throws instead of widening.
     */
    object StoredFullBitmap : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap ->
                    EmptyBitmap
                StoredFullBitmap,
                FullBitmap ->
                    this
                is MatchBitmap ->
                    other

                else -> throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                StoredFullBitmap,
                FullBitmap,
                EmptyBitmap ->
                    this
                is MatchBitmap ->
                    throw NotSupportedException()
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return fromIndex
        }

        override fun isMark(index: Int): Boolean {
            return true
        }
    }

    //过滤器【[维度1],[维度2]】
    class StoredFullUnionMatchBitmap(private val bitMap: BitSet) : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            TODO("Not yet implemented")
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            TODO("Not yet implemented")
        }

        override fun nextSetBit(fromIndex: Int): Int {
            TODO("Not yet implemented")
        }

        override fun isMark(index: Int): Boolean {
            TODO("Not yet implemented")
        }
    }
}
