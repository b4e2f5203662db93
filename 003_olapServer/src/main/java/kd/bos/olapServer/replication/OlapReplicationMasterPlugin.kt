/*
 * Adds master-side replication to an OLAP workspace by creating a CubeReplicationMasterPlugin for
 * each cube, which hooks the creation of that cube's input row writers. When a writer is created
 * while master replication is enabled and the cube is not disabled, a LocalRedo bound to
 * ReplicationManager.master is registered as an observer factory.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

class OlapReplicationMasterPlugin(context: OlapWorkspacePluginContext)
    : OlapWorkspaceBasicPlugin<OlapReplicationMasterPlugin.CubeReplicationMasterPlugin>(context, true) {

    companion object {
        // The keys are the classes of the constructor references
        val olapReplicationPluginKey = (::OlapReplicationMasterPlugin).javaClass
        private val cubeReplicationMasterPluginKey = (::CubeReplicationMasterPlugin).javaClass
    }

    override val key: Any?
        get() = olapReplicationPluginKey

    override val cubePluginKey: Any
        get() = cubeReplicationMasterPluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeReplicationMasterPlugin
            = CubeReplicationMasterPlugin(context)

    class CubeReplicationMasterPlugin(context: CubeWorkspacePluginContext)
        : CubeWorkspacePlugin(context) {

        override val key: Any?
            get() = cubeReplicationMasterPluginKey

        init {
            // The condition is checked at each writer creation, so changing enableMaster or
            // disabling a cube affects only writers created afterwards.
            context.inputRowWriterCreating.plusAssign { sender, e ->
                if (ReplicationManager.enableMaster && !ReplicationManager.isDisable(sender.cubeId))
                    e.registerObserverFactory(LocalRedo(ReplicationManager.master))
            }
        }
    }
}
