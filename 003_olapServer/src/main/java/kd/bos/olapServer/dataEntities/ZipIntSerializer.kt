/*
 * Reads and writes one bit field of an IntArray packed by ZipIntArraySerializerBuilder, or stands
 * for a constant when bitCount is 0. A field lies in one int, or spans two when twoDataIndex is
 * not -1. In that case its low part sits at the top of the first int and its high part at the
 * bottom of the next.
 */
package kd.bos.olapServer.dataEntities

class ZipIntSerializer private constructor(
        val bitCount: Int,
        private val fixedValue: Int,
        private val firstDataIndex: Int,
        private val firstBitOffset: Int,
        private val firstMark: Int,
        private val twoDataIndex: Int,
        private val twoShrCount: Int,
        private val twoMark: Int) {

    fun encode(data: IntArray, value: Int) {
        if (this.bitCount == 0) {
            // A constant field stores nothing; any other value throws IllegalArgumentException.
            require(value == this.fixedValue)
        } else {
            // This ORs into the int, so these bits must be zero beforehand. The second int is
            // assigned, not ORed, so fields need encoding in ascending offset order for later
            // fields sharing that int to survive.
            data[this.firstDataIndex] = (value shl this.firstBitOffset) or data[this.firstDataIndex]

            if (this.twoDataIndex >= 0) {
                data[this.twoDataIndex] = value shr this.twoShrCount
            }
        }
    }

    fun decode(data: IntArray): Int {
        return if (this.bitCount == 0) {
            this.fixedValue
        } else if (this.twoDataIndex < 0) {
            (data[this.firstDataIndex] shr this.firstBitOffset) and this.firstMark
        } else {
            (data[this.firstDataIndex] ushr this.firstBitOffset) or ((data[this.twoDataIndex] and this.twoMark) shl this.twoShrCount)
        }
    }

    companion object {
         fun createByOne(bitCount: Int, firstDataIndex: Int, firstBitOffset: Int, firstMark: Int): ZipIntSerializer =
                 ZipIntSerializer(bitCount, -1, firstDataIndex, firstBitOffset, firstMark, -1, 0, 0)

        fun createByTwo(bitCount: Int, firstDataIndex: Int, firstBitOffset: Int, twoDataIndex: Int, twoShrCount: Int, twoMark: Int) =
                ZipIntSerializer(bitCount, -1, firstDataIndex, firstBitOffset, 0, twoDataIndex, twoShrCount, twoMark)

        fun createByFix(fixedValue: Int) =
                ZipIntSerializer(0, fixedValue, -1, 0, 0, -1, 0, 0)

    }
}
