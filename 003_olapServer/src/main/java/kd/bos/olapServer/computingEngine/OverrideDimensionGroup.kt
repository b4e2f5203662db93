/*
 * Wraps the indexes of overridden dimensions and compares them by array content, so groups with
 * equal indexes behave as the same hash key.
 */
package kd.bos.olapServer.computingEngine

class OverrideDimensionGroup(private val _overrideDimensions: IntArray) {

    val overrideDimensionIndexes: IntArray
        get() = _overrideDimensions

    val overrideCount: Int
        get() = _overrideDimensions.size

    override fun hashCode(): Int {
        return _overrideDimensions.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is OverrideDimensionGroup) {
            if (_overrideDimensions.contentEquals(other._overrideDimensions))
                return true
        }
        return false
    }

    /**
     * Writes one '*' for each skipped dimension before each index: indexes [1, 3] give "*1*3" and
     * [0, 2] give "0*2".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        var pos = 0
        for (i in 0 until _overrideDimensions.size) {
            val overrideDim = _overrideDimensions[i]
            val n = overrideDim - pos
            for (j in 0 until n) {
                sb.append('*')
            }
            sb.append(overrideDim.toString())
            pos = overrideDim + 1
        }
        return sb.toString()
    }
}
