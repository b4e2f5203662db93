/*
 * Exposes one CubeWorkspace to plugins: its id, metadata name, plugin collection and event lists,
 * plus a factory for input rows built from its metadata. The getters read through to the workspace
 * on each access.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.storages.CubeWorkspace

class CubeWorkspacePluginContext(
    internal val cubeWorkspace: CubeWorkspace
) {
    @Suppress("unused")
    val cubeId: Int
        get() = cubeWorkspace.cubeId

    @Suppress("unused")
    val cubeName get() = cubeWorkspace.metadata.name

    @Suppress("unused")
    fun createInputRow(): IInputRow {
        // Creates a new row on each call, shaped by the workspace metadata.
        return InputRow(cubeWorkspace.metadata)
    }

    @Suppress("unused")
    val plugins: PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext> get() {
        return cubeWorkspace.plugins
    }

    @Suppress("unused")
    val collecting: EventHandlerList<CubeWorkspacePluginContext, EventArgs>
        get() = cubeWorkspace.collecting

    @Suppress("unused")
    val inputRowWriterCreating: EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>
        get() = cubeWorkspace.inputRowWriterCreating

}
