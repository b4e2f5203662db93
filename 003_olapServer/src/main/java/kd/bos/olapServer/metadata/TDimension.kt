/*
 * Builds all of a dimension's members at construction time from a collection of member builders,
 * then resolves the default member by name.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.DimensionBuilder

class TDimension(xId: Int, name: String,
				 aliases: Collection<String>,
				 allowNull: Boolean,
				 continuousData: Boolean,
				 dataFormat: String,
				 indexFormat: String,
				 defaultMemberName: String?,
				 position: Int,
				 builderMembers: DimensionBuilder.MemberBuilderCollection) : Dimension(xId, name, aliases, allowNull, continuousData, dataFormat, indexFormat, position) {
	override val members: MemberCollection
	override val defaultMember: Member?
	override val memberCount: Int
		//TODO: 需要优化，只需要读取count即可
		get() = members.count

	init {
		// Each builder receives its index in the collection and this dimension, so the array order
		// follows the builder order.
		val result = Array(builderMembers.size) { i ->
			builderMembers.get(i).tempBuild(i, this)
		}
		members = MemberCollection(result, this)
		// A null or empty name leaves no default member; otherwise the lookup uses the name
		// indexer of the members built just above.
		if (defaultMemberName != null && defaultMemberName.isNotEmpty()) {
			defaultMember = members[defaultMemberName]
		} else {
			defaultMember = null
		}
	}
}
