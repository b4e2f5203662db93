/*
 * Base for plugins bound to one cube workspace through its context.
 */
package kd.bos.olapServer.storages.plugins

abstract class CubeWorkspacePlugin(
    val context: CubeWorkspacePluginContext
) : Plugin() {
}
