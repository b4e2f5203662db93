/*
 * Holds a dimension builder and the members to alter; each Triple pairs a MemberBuilder with its
 * ImmutablePropertyBag and a nullable AggFactorMetadataItem list.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

class AlterMemberEvent(
    val dimBuilder: DimensionBuilder,
    val alterMembers: List<Triple<MemberBuilder, ImmutablePropertyBag, List<AggFactorMetadataItem>?>>

) : MetadataEvent() {
}
