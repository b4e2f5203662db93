/*
 * Gives a workspace-level plugin a typed companion plugin in each cube workspace, stored under
 * cubePluginKey in that cube's plugin collection. Lookups go through a one-entry cache of the last
 * plugin found. The cache is dropped when its cube workspace is closed or when its plugin is
 * removed. getOrCreateCubePlugin builds a missing plugin through createCubePlugin, while
 * tryGetCubePlugin and isEnabled only read. When autoCreateCubePlugin is true, the constructor
 * subscribes to cube workspace loading, so each loading cube gets its plugin at once.
 */
package kd.bos.olapServer.storages.plugins

abstract class OlapWorkspaceBasicPlugin<out T: CubeWorkspacePlugin>(context: OlapWorkspacePluginContext, autoCreateCubePlugin: Boolean): OlapWorkspacePlugin(context) {

    protected abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T

    protected abstract val cubePluginKey: Any

    private var _lastFindCubePlugin: T? = null

    protected fun getOrCreateCubePlugin(cubeName: String): T? {
        val last = _lastFindCubePlugin
        // The cache is used only when the cube name matches and its workspace is still open; a
        // closed workspace clears the cache so the lookup below replaces it.
        if (last != null && last.context.cubeName == cubeName) {
            if (!last.context.cubeWorkspace.isClosed) {
                return last
            } else {
                _lastFindCubePlugin = null
            }
        }
        val cubeWorkspace = context.olapWorkspace.tryGet(cubeName)
        if (cubeWorkspace != null) {
            val value = cubeWorkspace.plugins.getOrCreate(cubePluginKey) { createCubePlugin(it) }
            _lastFindCubePlugin = value
            return value
        }
        return null
    }

    protected fun tryGetCubePlugin(cubeName: String): T? {
        val last = _lastFindCubePlugin
        if (last != null && last.context.cubeName == cubeName) {
            if (!last.context.cubeWorkspace.isClosed) {
                return last
            } else {
                _lastFindCubePlugin = null
            }
        }
        // Unlike getOrCreateCubePlugin, this never creates a plugin, so a cube without one yields
        // null and the cache stays as it was.
        val cubeWorkspace = context.olapWorkspace.tryGet(cubeName)
        if (cubeWorkspace != null) {
            @Suppress("UNCHECKED_CAST")
            val plugin = cubeWorkspace.plugins.tryGet(cubePluginKey) as? T
            if (plugin != null) {
                _lastFindCubePlugin = plugin
            }
            return plugin
        }
        return null
    }

    fun isEnabled(cubeName: String): Boolean {
        val plugin = tryGetCubePlugin(cubeName)
        // A missing plugin counts as disabled.
        return plugin != null && plugin.enabled
    }

    protected fun removeCubePlugin(cubeName: String): T? {
        val cubeWorkspace = context.olapWorkspace.tryGet(cubeName)
        if (cubeWorkspace != null) {
            val last = _lastFindCubePlugin
            // The cache is cleared before removal so later lookups cannot hand back the removed
            // plugin.
            if (last != null && last.context.cubeName == cubeName) {
                _lastFindCubePlugin = null
            }
            return cubeWorkspace.plugins.remove(cubePluginKey)
        }
        return null
    }

    init {
        if (autoCreateCubePlugin) {
            context.cubeWorkspaceLoading += this::onCubeWorkspaceLoading
        }
    }

    private fun onCubeWorkspaceLoading(sender: OlapWorkspacePluginContext, e: CubeWorkspaceEventArgs) {
        e.cubeContext.plugins.getOrCreate(cubePluginKey) { createCubePlugin(it) }
    }
}
