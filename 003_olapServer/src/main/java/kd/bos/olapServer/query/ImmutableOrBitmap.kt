package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

/**
 * Bitwise OR of two or more bitmaps at each Long index. It returns early once the word is -1, with
 * all 64 bits set, since further ORs cannot change it.
 */
internal open class ImmutableOrBitmap(private val members : Array<IImmutableBitmap>) :IImmutableBitmap {

    init {
        require(members.size > 1)
    }

    override fun get(index: Int): Long {
        var value = members[0][index]
        val length = members.size
        for (i in 1 until length)
        {
            if (value == -1L)
                return value
            value = value.or(members[i][index])
        }
        return value
    }
}
