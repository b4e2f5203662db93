/*
 * Views a list of longs as a bitmap whose last word may be partly filled.
 */
package kd.bos.olapServer.collections

interface IImmutableBitmapWithCount : IImmutableListLong, IImmutableBitmap {

    val bitRemCount: Int


    /**
     * A bitRemCount of 0 means the last word is full; 3 words with remainder 5 give 2 * 64 + 5 =
     * 133 bits.
     */
    val bitCount: Int
        get() = if (bitRemCount == 0) count * 64 else (count - 1) * 64 + bitRemCount


    val listBoolean: IImmutableListBoolean
        get() = ImmutableListBooleanByBitmap(this, bitCount)
}
