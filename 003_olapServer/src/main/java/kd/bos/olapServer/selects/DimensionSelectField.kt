/*
 * A dimension select field whose outMembers cover every member of the dimension, with the current
 * member found for each row.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator

class DimensionSelectField(private val dimensionName: String, override val dimension: Dimension, private val list: IImmutableListInt, private val rowIndexItr: IRowIndexIterator) : IDimensionSelectFieldV1 {
    override val name: String
        get() = dimensionName

    override val current: Int
        get() = list.get(rowIndexItr.current)

    override val outMembers: Array<Member>
        get() = Array(dimension.members.count) { i -> dimension.members.get(i) }


}
