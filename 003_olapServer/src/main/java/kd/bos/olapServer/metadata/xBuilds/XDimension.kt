/*
 * Builds a Dimension whose members come from a supplied factory, then resolves the default member
 * by name from those members.
 */
package kd.bos.olapServer.metadata.xBuilds

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection

class XDimension(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    allowNull: Boolean,
    continuousData: Boolean,
    dataFormat: String,
    indexFormat: String,
    defaultMemberName: String?,
    position: Int,
    override val memberCount: Int,
    membersCreator: (Dimension) -> MemberCollection
) : Dimension(xId, name, aliases, allowNull, continuousData, dataFormat, indexFormat, position) {

    override val members: MemberCollection

    override val defaultMember: Member?

    init {
        // The factory gets this dimension while defaultMember is still unset, and members must be
        // assigned before the lookup below, which reads it; a null or empty name gives no default.
        members = membersCreator(this)
        defaultMember = if (defaultMemberName.isNullOrEmpty()) null else members.get(defaultMemberName)
    }

}
