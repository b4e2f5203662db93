/*
 * Runs a function command. It looks up the function model by the command's name in the OLAP
 * workspace and executes it with the command's parameters and the cube workspace, which may be
 * null.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 函数指令执行器
 */
class FunctionCommandExecutor(
    private val command: FunctionCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace?
) {
    fun execute(): ImmutablePropertyBag {
        val functionModel = olapWorkspace.functions[command.name]
        return functionModel.execute(olapWorkspace, cubeWorkspace, command.parameters)
    }
}
