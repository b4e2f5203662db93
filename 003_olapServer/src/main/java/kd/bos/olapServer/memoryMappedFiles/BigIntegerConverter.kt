/*
 * Converts one member position per dimension into a single BigInteger and back, using mixed-radix
 * numbering. Dimensions with exactly one member are stored as fixed values and take no part in the
 * number. Every other dimension gets a MemberMap whose radix is its maxValue and whose carry is
 * the product of the radices before it. toX adds value times carry over all mapped dimensions, and
 * toY reverses this by division and remainder from the last dimension down.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.common.NotSupportedException

internal class BigIntegerConverter<T : Collection<Int>> : IConverter<BigInteger, IntArray> {
    private class MemberMap {
        val dimensionPosition: Int;
        val mapping: IntArray;
        val maxValue: Int;
        var carry: BigInteger = BigInteger.ONE

        constructor(dimensionPosition: Int, members: Collection<Int>) {
            this.dimensionPosition = dimensionPosition;
            val max = members.max() ?: 0;
            // Few members with large positions switch to a compact sorted index. For example,
            // members {5, 40, 100} meet size<=4 and max>=32, so the radix becomes 3 instead of
            // 101.
            if (members.size <= 64 && max >= 1024
                    || members.size <= 32 && max >= 128
                    || members.size <= 4 && max >= 32)  // 用更节省空间的方式实现集合？
            {
                var index = 0;
                mapping = IntArray(members.size);
                // Sorting is required because memberToValue uses binary search once the mapping
                // has 16 or more entries.
                for (dm in members) mapping[index++] = dm;  // 从小到大排序，这样才能二分查找
                java.util.Arrays.sort(mapping);

                this.maxValue = members.size;
            } else {
                mapping = IntArray(0)
                // In dense mode the member position itself is the digit, so the radix must be one
                // above the largest position.
                this.maxValue = max + 1;
            }
        }

        fun memberToValue(memberPosition: Int): Int {
            if (mapping.size == 0) return memberPosition;
            // Small mappings are scanned linearly. A position that is not in the mapping throws in
            // both branches.
            if (mapping.size < 16) {
                for (i in mapping.indices) {
                    if (mapping[i] == memberPosition) {
                        return i;
                    }
                }
                throw IllegalArgumentException("Failed requirement.")
            } else {
                val index = java.util.Arrays.binarySearch(mapping, memberPosition)
                require(index >= 0);
                return index;
            }
        }

        /**
         * Inverse of memberToValue. In compact mode the value must be below mapping.size.
         */
        fun valueToMember(value: Int): Int {
            return if (mapping.size == 0)
                value
            else
                mapping[value]
        }

        public override fun toString(): String {
            return "{pos:${dimensionPosition}, max:$maxValue, mapping:$mapping";
        }
    }

    private val _fixedMembers: IntArray;
    private val _mappings: Array<MemberMap>;

    private fun createDimensionKeys(): IntArray {
        // Starts from a copy so the fixed members are already filled in and the shared array stays
        // unchanged.
        return _fixedMembers.copyOf();
    }

    /**
     * The number of distinct encodings is the product of all radices. With no mapped dimensions it
     * is 1.
     */
    val maxValue: BigInteger
        get() {
            var result = BigInteger.ONE;
            for (item in _mappings) {
                result = result.multiply(BigInteger.valueOf(item.maxValue.toLong()));
            }
            return result;
        }

    constructor(dimensionInfo: Array<T>) {
        _fixedMembers = IntArray(dimensionInfo.size);
        val mappings: MutableList<MemberMap> = java.util.ArrayList<kd.bos.olapServer.memoryMappedFiles.BigIntegerConverter.MemberMap>();
        for (i in dimensionInfo.indices) {
            val dim = dimensionInfo[i];
            when (dim.size) {
                // A dimension with no members cannot be encoded.
                0 -> throw NotSupportedException()
                1 -> _fixedMembers[i] = dim.first()
                else -> mappings.add(MemberMap(i, dim));  // 只考虑非固定维度
            }
        }
        _mappings = mappings.toTypedArray();
        // Radices 3 and 101 give carries 1 and 3.
        var carry = BigInteger.ONE
        for (item in _mappings) {
            item.carry = carry;
            carry = carry.multiply(BigInteger.valueOf(item.maxValue.toLong()));
        }
    }

    /**
     * With carries 1 and 3, digits 2 and 7 give 2 + 3*7 = 23. y is indexed by dimension position,
     * so it must cover every dimension.
     */
    override fun toX(y: IntArray): BigInteger {
        var result = BigInteger.ZERO
        val m = _mappings
        if (m.size > 0) {
            var mapping = m[0];
            result = BigInteger.valueOf(mapping.memberToValue(y[mapping.dimensionPosition]).toLong());
            for (i in 1 until m.size) {
                mapping = m[i];
                val value = mapping.memberToValue(y[mapping.dimensionPosition]);
                result += mapping.carry * BigInteger.valueOf(value.toLong());
            }
        }
        return result;
    }

    /**
     * For x=23 the last dimension takes 23/3 = 7, then the first takes (23%3)/1 = 2.
     */
    override fun toY(x: BigInteger): IntArray {
        val data = createDimensionKeys()

        val m = _mappings
        if (m.size > 0) {
            var mapping = m[m.size - 1];
            var pre = mapping.carry;
            var value = x / pre;
            data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt());
            for (i in (m.size - 2) downTo 0) {
                mapping = m[i]
                val carry = mapping.carry;
                // The remainder by the previous carry strips off the higher digits before dividing
                // by this dimension's carry.
                value = (x % pre) / carry;
                data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt());
                pre = carry
            }
        }
        return data
    }
}
