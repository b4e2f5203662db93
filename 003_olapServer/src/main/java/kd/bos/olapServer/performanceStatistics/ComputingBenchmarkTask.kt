/*
 * Benchmarks one computing command. The workspaces are taken from the context's data provider at
 * construction, and each execute runs a new ComputingCommandExecutor on them, which counts as one
 * operation.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class ComputingBenchmarkTask (name:String , private val computingCommandInfo: ComputingCommandInfo, ctx: BenchmarkContext)
    :BenchmarkTask(name,ctx){
    private val _olapWorkspace: OlapWorkspace
    private val _cubeWorkspace:  CubeWorkspace

    override fun getStatisticCount(): Long
        = 1


    override fun execute() {
        ComputingCommandExecutor(computingCommandInfo, _olapWorkspace, _cubeWorkspace).run()
    }

    /**
     * Runs when the object is built, so the provider must already hold both workspaces by then.
     */
    init {
        _olapWorkspace = ctx.dataProvider.olapWorkspace
        _cubeWorkspace = ctx.dataProvider.cubeWorkspace
    }
}
