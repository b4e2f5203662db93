/*
 * Rebuilds only the cube's metadata and copies no rows, so after the swap the cube holds no data.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun writeToTarget(cube: Cube) {
        return
    }
}
