/*
 * Lays out a sequence of small non-negative integers as consecutive bit fields across an IntArray,
 * producing one ZipIntSerializer per field. Each add call appends serializers in call order and
 * advances a running bit offset by their width, so field order equals call order. build returns
 * the serializers as an array, and getZipIntArraySize gives how many ints those fields occupy.
 * Fields of width zero hold a constant and take no space.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

class ZipIntArraySerializerBuilder {
    private val _serializers = ArrayList<ZipIntSerializer>()
    /**
     * Next free bit position across the whole array; it only grows, since each width is zero or
     * more.
     */
    private var _offset = 0
    fun addFixedMember(member: Member) = addFixedValue(member.position)
    private fun addFixedValue(fixedValue: Int) {
        require(fixedValue >= 0)
        _serializers.add(ZipIntSerializer.createByFix(fixedValue))
    }
    fun add(dimension: Dimension) {
        // A one-member dimension always decodes to that member's position, so it uses no bits and
        // leaves the offset unchanged.
        if (dimension.members.count == 1)
            addFixedMember(dimension.members[0])
        else {
            val serializer = buildZipIntSerializer(dimension.members.count, _offset)
            _serializers.add(serializer)
            _offset += serializer.bitCount
        }
    }
    fun add(maxValues: IntArray) {
        maxValues.forEach { maxValue ->
            buildZipIntSerializer(maxValue, _offset).let {
                _serializers.add(it)
                _offset += it.bitCount
            }
        }
    }
    fun build() = _serializers.toTypedArray()

    private fun buildZipIntSerializer(maxValue: Int, offset: Int): ZipIntSerializer {
        require(maxValue > 0)
        require(offset >= 0)

        // Width is the smallest i with 2^i >= maxValue, e.g. maxValue 5 gives 3 bits; maxValue 1
        // allows only the value 0 and is stored as a constant.
        val bitCount = if (maxValue == 1) 0 else getNeedBitCount(maxValue)
        if (bitCount == 0) {
            return ZipIntSerializer.createByFix(0)
        } else {
            val firstDataIndex = offset / 32
            val firstBitOffset = offset % 32
            // the value spills over into the next int when it does not fit in the rest of the first one
            return if (32 - firstBitOffset - bitCount < 0) {
                // Example: offset 30 with 5 bits gives firstBitOffset 30, so the 2 low bits go
                // into int 0 and the top 3 into int 1, read back through twoMark 0b111.
                val twoDataIndex = firstDataIndex + 1
                val twoShrCount = 32 - firstBitOffset
                val twoMark = (-1 shl (bitCount - twoShrCount)).inv()
                ZipIntSerializer.createByTwo(bitCount, firstDataIndex, firstBitOffset, twoDataIndex, twoShrCount, twoMark)
            } else {
                // Mask of bitCount low one-bits, e.g. 3 bits give 7.
                val firstMark = (-1 shl bitCount).inv()
                ZipIntSerializer.createByOne(bitCount, firstDataIndex, firstBitOffset, firstMark)
            }
        }
    }

    companion object {
        fun getZipIntArraySize(serializers: Array<ZipIntSerializer>): Int {
            var result = 0
            serializers.forEach {
                result += it.bitCount
            }
            // Rounds the total bit count up to whole ints: 32 bits give 1 and 33 give 2; a total
            // of zero still gives 1.
            return (result - 1) / 32 + 1
        }

        fun createSerializer(cube: Cube): Array<ZipIntSerializer> =
                ZipIntArraySerializerBuilder().apply { cube.dimensions.forEach { add(it) } }.build()

        private fun getNeedBitCount(maxValue: Int): Int {
            var tmp = 1
            // The loop stops at 2^30, so any maxValue above that throws.
            for (i in 1..30) {
                tmp *= 2
                if (tmp >= maxValue) {
                    return i
                }
            }
            throw Res.getNotSupportedException(Res.ZipIntSerializerException_1, maxValue)
        }
    }
}
