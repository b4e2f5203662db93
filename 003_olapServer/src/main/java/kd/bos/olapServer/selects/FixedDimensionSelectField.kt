/*
 * Dimension column fixed to one member id, given at construction, so current never changes; the V1
 * outMembers list holds every member of the dimension.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class FixedDimensionSelectField(override val dimension: Dimension, override val current: Int) : IDimensionSelectField, IDimensionSelectFieldV1 {
    override val name: String
    get() = dimension.name

    /**
     * Each access builds a new array, copying the members by index.
     */
    override val outMembers: Array<Member> get() {
        val size = dimension.members.count
        return Array(size) {
            dimension.members[it]
        }
    }
}
