/*
 * Contract for a named server function: execute receives the workspace, an optional cube workspace
 * and string parameters, and returns result properties.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

interface IFunctionExecutor {
    val name: String
    val description: String
    fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag
    val functionInfo: FunctionInfo
}
