/*
 * Stores a set of dimension-key tuples as 64-bit numbers in a Roaring bitmap. The constructor maps
 * each dimension's listed members to their positions and builds mixed-radix place values. A key is
 * encoded by adding up position times place value for each dimension, so getOrPut and contains use
 * the same encoding.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigInteger
import java.util.HashMap

import kd.bos.olapServer.collections.IMutableSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res

import org.roaringbitmap.longlong.Roaring64NavigableMap

/***
 * 面向过程的稀疏存储
 */
internal class RoaringLongBitSet(dimensionInfo: Array<List<Int>>) : IMutableSet<IDimensionKeys> {

    private val roar = Roaring64NavigableMap()
    private val _dimensionInfo = Array(dimensionInfo.size) { HashMap<Int, Int>() }
    private val _carryArray = LongArray(dimensionInfo.size)

    override fun getOrPut(key: IDimensionKeys): Boolean {
        return if (contains(key)) {
            // 存在旧值
            true
        } else {
            roar.add(dimensionKeysToNumber(key))
            false
        }
    }

    override fun contains(key: IDimensionKeys): Boolean {
        return roar.contains(dimensionKeysToNumber(key))
    }

    private fun dimensionKeysToNumber(dimensionKeys: IDimensionKeys): Long {
        require(dimensionKeys.count == this._carryArray.size)
        var result = 0L
        for (i in 0 until dimensionKeys.count) {
            // getValue throws if a member was not listed for its dimension. For example, dimension
            // sizes 3 and 4 give place values 1 and 3, so positions (2,1) encode to 2+1*3=5.
            result += this._dimensionInfo[i].getValue(dimensionKeys[i]) * this._carryArray[i]
        }
        return result
    }

    init {
        var count = BigInteger.ONE

        for ((k, v) in dimensionInfo.withIndex()) {
            for ((index, member) in v.withIndex()) {
                this._dimensionInfo[k][member] = index
            }

            if (k == 0) {
                this._carryArray[k] = 1L
            } else {
                // The place value of dimension k is the product of the sizes of all earlier
                // dimensions.
                this._carryArray[k] = this._dimensionInfo[k - 1].size * this._carryArray[k - 1]
            }

            count = count * BigInteger.valueOf(this._dimensionInfo[k].size.toLong())
        }

        // The largest code is count minus one, so layouts with more combinations than
        // Long.MAX_VALUE are rejected.
        if (count > BigInteger.valueOf(Long.MAX_VALUE))
            throw Res.getNotSupportedException(Res.RoaringLongBitSetException_1, count, Long.MAX_VALUE)
    }
}
