/*
 * Intersects several index scanners, so an index is empty as soon as any scanner is empty there.
 * Empty runs grow by cycling through the scanners, and valid runs shrink to the shortest run any
 * scanner reports.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexScanner

internal class AndIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {

    init {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Int): Boolean {
        for (scanner in scanners) {
            if (scanner.isEmptyValue(index))
                return true
        }
        return false
    }

    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        var i = 0
        val length = scanners.size

        var newIndex = index
        var max = maxEmptyCount
        // stops once every scanner in turn reports no further empty values at newIndex
        var isValidColumnCount = 0
        while (isValidColumnCount < length) {
            val scanner = scanners[i]

            val emptyCount = scanner.getNextEmptyCount(newIndex, max)
            if (emptyCount > 0) {
                newIndex += emptyCount
                max -= emptyCount
                if (max <= 0)
                    break
                // The scanner that just advanced counts as one. For example, with index 10 and max
                // 100, A skips 3 to 13 (max becomes 97), then B reports 0 at 13, the count reaches
                // 2, and 3 is returned.
                isValidColumnCount = 1
            } else {
                isValidColumnCount++
            }
            if (++i == length)
                i = 0
        }
        return newIndex - index
    }

    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        var min = minValidCount
        for (scanner in scanners) {
            // The shrinking min is passed on to each later scanner. For example, 8, then A 5 and B
            // 3, gives 3.
            val validCount = scanner.getNextValidCount(index, min)
            if (validCount == 0)
                return 0
            if (validCount < min)
                min = validCount
        }
        return min
    }
}
