/*
 * Times one select command per execute by building its result into an output stream. The stream is
 * backed by a byte array that is kept between runs, and each execute counts as one statistic.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.query.SelectCommandExecutor
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

class QueryBenchmarkTask(name: String, private val selectCommandInfo: SelectCommandInfo, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {

    private val _olapWorkspace: OlapWorkspace = ctx.dataProvider.olapWorkspace
    private val _cubeWorkspace: CubeWorkspace = ctx.dataProvider.cubeWorkspace

    override fun getStatisticCount(): Long = 1

    private var _cache = ByteArray(1024)

    override fun execute() {
        val executor = SelectCommandExecutor(selectCommandInfo, _olapWorkspace, _cubeWorkspace)

        val stream = RecycledByteArrayOutputStream(_cache, null)
        stream.use {
            executor.buildResult(it)
        }
        // Keeps the stream's array after the run, so the next execute starts from that buffer.
        this._cache = stream.array
    }
}
