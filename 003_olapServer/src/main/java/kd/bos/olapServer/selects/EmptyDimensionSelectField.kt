/*
 * Stands in for a dimension column with no rows: it gives the dimension's name and no output
 * members, and reading a current member id throws NotSupportedException.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class EmptyDimensionSelectField(override val dimension: Dimension) : IDimensionSelectField, IDimensionSelectFieldV1 {
    override val name: String
        get() = dimension.name
    override val current: Int
        get() {
            throw NotSupportedException()
        }
    override val outMembers: Array<Member>
        get() = emptyArray()
}
