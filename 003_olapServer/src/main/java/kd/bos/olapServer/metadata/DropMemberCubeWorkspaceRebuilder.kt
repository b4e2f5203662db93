/*
 * Rebuilds a cube workspace after members are removed from one dimension: each named member is
 * deleted from that dimension's builder, then the same names are passed to
 * MemberMetadataCommand.deleteFactorInExp with that builder.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class DropMemberCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace,
                                       private val dimension: Dimension,
                                       private val dropMemberNames:HashSet<String>)
    : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun reBuildMetadata(builder: CubeBuilder) {

        val dimBuilder: DimensionBuilder = builder.dimensions.get(dimension.name)

        for (dm in dropMemberNames) {
            dimBuilder.members.remove(dm)
        }

        MemberMetadataCommand.deleteFactorInExp(dimBuilder,dropMemberNames)
        
    }


}
