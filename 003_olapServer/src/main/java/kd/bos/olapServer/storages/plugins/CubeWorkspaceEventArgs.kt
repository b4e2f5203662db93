/*
 * Event data carrying the plugin context of the cube raising it.
 */
package kd.bos.olapServer.storages.plugins

class CubeWorkspaceEventArgs(
    val cubeContext: CubeWorkspacePluginContext
) {
}
