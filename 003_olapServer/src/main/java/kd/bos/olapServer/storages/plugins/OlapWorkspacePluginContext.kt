/*
 * Wraps an OlapWorkspace and gives plugins only its plugin collection, function registration and
 * the cube workspace loading and collecting events, each read straight from the workspace.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.function.PluginFunctionExecutor
import kd.bos.olapServer.storages.OlapWorkspace

class OlapWorkspacePluginContext internal constructor(internal val olapWorkspace: OlapWorkspace) {

    val plugins: PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>
        get() = olapWorkspace.plugins

    fun registerFunctionExecutor(functionExecutor: PluginFunctionExecutor) {
        // The executor's proxy is registered, not the executor itself.
        olapWorkspace.functions.register(functionExecutor.createProxy())
    }

    val cubeWorkspaceLoading: EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>
        get() = olapWorkspace.cubeWorkspaceLoading

    val collecting: EventHandlerList<OlapWorkspacePluginContext, EventArgs>
        get() = olapWorkspace.collecting
}
