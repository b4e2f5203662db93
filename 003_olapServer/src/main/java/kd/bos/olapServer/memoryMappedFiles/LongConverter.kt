/*
 * Encodes a key as a sum of digits times place values, and decodes it again. The init block sorts
 * dimensions into three kinds: one member, which is fixed and restored on decode; several members,
 * which get one digit each; and none, which is left out and decodes as 0. A digit is the member
 * itself, or its index in a sorted member list when the set is sparse. toX sums each digit times
 * its carry, and toY peels the digits off from the highest place down.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer.collections.ILongConverter

/**
 * The Long form of [BigIntegerConverter]: packs a key of several dimension members into one long
 * as a mixed-radix number. Callers use it only while maxValue is below Long.MAX_VALUE.
 */
internal class LongConverter<T : Collection<Int>>(dimensionInfo: Array<T>) : ILongConverter<IntArray> {
    private val _converter = BigIntegerConverter(dimensionInfo)
    private val _fixedMembers = IntArray(dimensionInfo.size)
    private val _positions: IntArray
    private val _mappings: Array<IntArray>
    private val _carries: LongArray

    val maxValue: BigInteger
        get() = _converter.maxValue

    init {
        val positions = ArrayList<Int>()
        val mappings = ArrayList<IntArray>()
        val radices = ArrayList<Int>()
        for (i in dimensionInfo.indices) {
            val dim = dimensionInfo[i]
            if (dim.size == 1) {
                _fixedMembers[i] = dim.first()
            } else if (dim.size > 1) {
                // The same digit rule as BigIntegerConverter, so both give the same numbers.
                val max = dim.max()
                // && binds before ||, so 3 members with max 40 use a mapping of radix 3, while 5
                // members with max 40 use radix 41.
                val useMapping = dim.size <= 64 && max >= 1024 || dim.size <= 32 && max >= 128 || dim.size <= 4 && max >= 32
                positions.add(i)
                mappings.add(if (useMapping) dim.toIntArray().apply { sort() } else IntArray(0))
                radices.add(if (useMapping) dim.size else max + 1)
            }
        }
        _positions = positions.toIntArray()
        _mappings = mappings.toTypedArray()
        _carries = LongArray(radices.size)
        // Each carry is the product of the radices before it, so the first digit has place value
        // 1.
        var carry = 1L
        for (i in radices.indices) {
            _carries[i] = carry
            carry *= radices[i]
        }
    }

    override fun getMax(): Long = maxValue.toLong()

    override fun toX(y: IntArray): Long {
        var result = 0L
        for (i in _positions.indices) {
            val member = y[_positions[i]]
            val mapping = _mappings[i]
            val value = if (mapping.isEmpty()) member else java.util.Arrays.binarySearch(mapping, member).also { require(it >= 0) }
            result += _carries[i] * value
        }
        return result
    }

    /**
     * With sets {5}, {0,1,2} and {40,50}, the carries are [1,3]. toX of [5,2,50] is 2*1 + 1*3 = 5.
     * toY(5) takes 5/3 = 1, which maps to 50, then 2/1 = 2, giving [5,2,50].
     */
    override fun toY(x: Long): IntArray {
        val data = _fixedMembers.copyOf()
        var rest = x
        for (i in _positions.indices.reversed()) {
            val value = (rest / _carries[i]).toInt()
            rest %= _carries[i]
            val mapping = _mappings[i]
            data[_positions[i]] = if (mapping.isEmpty()) value else mapping[value]
        }
        return data
    }
}
