/*
 * Bitwise AND of two or more bitmaps at each Long index. It stops early once the running word is
 * zero, since later members cannot set bits again.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

internal open class ImmutableAndBitmap(private val members : Array<IImmutableBitmap>) :IImmutableBitmap {

    init {
        require(members.size > 1)
    }

    override fun get(index: Int): Long {

        var value = members[0][index]

        val length = members.size
        for (i in 1 until length)
        {
            if (value == 0L)
                return 0

            value = value.and(members[i][index])
        }
        return value
    }
}
