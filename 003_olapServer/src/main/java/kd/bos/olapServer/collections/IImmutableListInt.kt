/*
 * A read-only indexed list of ints with a known count.
 */
package kd.bos.olapServer.collections

interface IImmutableListInt {
    operator fun get(index: Int): Int

    fun batchGet(start: Int, end: Int, result: IntArray) {
        var j = 0
        // end is inclusive, so result needs end - start + 1 slots.
        for (i in start .. end) {
            result[j++] = get(i)
        }
    }

    val count: Int
}
