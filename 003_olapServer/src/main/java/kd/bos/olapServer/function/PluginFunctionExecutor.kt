/*
 * Base class for functions supplied by plugins, which work with plugin contexts instead of the
 * workspaces themselves. createProxy wraps an instance as an IFunctionExecutor, so it can be
 * registered alongside built-in functions. The proxy forwards the name, description and function
 * info, and on execute swaps each workspace for its plugin context.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

abstract class PluginFunctionExecutor {
    abstract val name: String
    abstract val description: String

    abstract fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag

    /**
     * Uses the two-argument FunctionInfo; override it to declare parameters or results.
     */
    open val functionInfo: FunctionInfo
        get() = FunctionInfo(this.name, this.description)

    internal fun createProxy(): IFunctionExecutor {
        return PluginFunctionExecutorProxy(this)
    }

    private class PluginFunctionExecutorProxy(private val real: PluginFunctionExecutor) : IFunctionExecutor {
        override val name: String
            get() = real.name

        override val description: String
            get() = real.description

        override val functionInfo: FunctionInfo
            get() = real.functionInfo

        override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            val olapContext = olapWorkspace.plugins.context
            // A null cube workspace becomes a null cube context, so plugins keep the
            // global-versus-cube distinction.
            val cubeContext = cubeWorkspace?.plugins?.context
            return real.execute(olapContext, cubeContext, parameters)
        }
    }
}
