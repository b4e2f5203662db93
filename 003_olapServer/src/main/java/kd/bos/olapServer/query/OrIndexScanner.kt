/*
 * Combines several column scanners with OR semantics. A position is valid when any scanner is
 * valid there, and empty only when every scanner is empty there.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexScanner

/**
 * 多列索引扫描器
 */
class OrIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {

    init {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Int): Boolean {
        return scanners.all { it.isEmptyValue(index) }
    }

    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        // The shared empty run is the shortest one, so each scanner is capped by the shortest run
        // seen so far. A 0 from any scanner ends the search.
        var min = maxEmptyCount
        for (scanner in scanners) {
            val value = scanner.getNextEmptyCount(index, min)
            when {
                value == 0 -> return 0
                value < min -> {
                    min = value
                }
            }
        }
        return min
    }

    override fun getNextValidCount(index: Int, minValidCount: Int): Int {

        var columnIndex = 0
        var isEmptyColumnCount = 0
        var validCount = 0
        // Round-robin trace: A is valid at 0–1 and B at 1–4. A gives 2, then B at 2 gives 3, then
        // A at 5 gives 0, which completes a full round of zeros, so the result is 5. The result
        // never exceeds minValidCount.
        while (isEmptyColumnCount < scanners.size) {
            val column = scanners[columnIndex]
            val tmp = column.getNextValidCount(index + validCount, minValidCount - validCount)
            if (tmp > 0) {
                validCount += tmp
                if (validCount >= minValidCount) {
                    return minValidCount
                }
                // the column that just ended its valid run is empty at the new position
                isEmptyColumnCount = 1
            } else {
                isEmptyColumnCount++
            }
            columnIndex++
            if (columnIndex == scanners.size) columnIndex = 0
        }
        return validCount
    }
}
