/*
 * Walks the set bits of a sequence of 64-bit words and reports each one as a row index. It fetches
 * the next word whenever the current word has no bits left.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexValueIterator

internal class RowIndexIterator(private val longIterator: IIndexValueIterator) : IRowIndexIterator {

    override operator fun next(): Boolean {

        do {
            if (longIndex < 0) {
                if (!getNextLong()) {
                    return false
                }
            }
        } while (!getNextTrue())

        return true
    }

    private fun getNextLong(): Boolean {

        // -1 means the next word must be fetched. -2 marks the source as exhausted, so later calls
        // keep returning false.
        if (longIndex == -1) {
            if (longIterator.next()) {
                longIndex = longIterator.index
                value = longIterator.value
                return true
            }
            longIndex = -2
        }
        return false
    }

    private fun getNextTrue(): Boolean {

        while (boolIndex < 63) {
            ++boolIndex
            if (value and (1L shl boolIndex) != 0L) {
                return true
            }
        }

        boolIndex = -1
        longIndex = -1
        return false
    }

    override val current: Int get() {
        // The word index times 64 plus the bit position: bit 5 of word 2 gives 133.
        return (longIndex shl 6) + boolIndex
    }

    private var longIndex = -1
    private var value: Long = 0
    private var boolIndex = -1
}
