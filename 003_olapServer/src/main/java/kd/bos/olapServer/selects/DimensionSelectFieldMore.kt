/*
 * A dimension select field over one boolean bitmap per member: the current row's member is found
 * from the bitmap that is set at that row index.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.tools.Res

class DimensionSelectFieldMore(override val dimension: Dimension, private val bitmaps: Array<IImmutableListBoolean>, private val members: Array<Member>, private val rowIndexItr: IRowIndexIterator) : IDimensionSelectFieldV1 {
    override val outMembers: Array<Member>
        get() = members

    init {
        require(bitmaps.size > 1)
        // Bitmaps and members pair up by index, so bitmaps[i] marks the rows of members[i].
        require(bitmaps.size == members.size)
    }

    override val name: String
        get() = dimension.name
    override val current: Int
        get() {
            val rowIndex = rowIndexItr.current
            // Scans in array order, so if two bitmaps are set at this row the earlier member wins;
            // if none is set, an exception is thrown.
            for (i in bitmaps.indices) {
                if (bitmaps[i].get(rowIndex))
                    return members[i].position
            }
            throw Res.getRuntimeException(Res.CommonException_6, rowIndex)
        }


}
