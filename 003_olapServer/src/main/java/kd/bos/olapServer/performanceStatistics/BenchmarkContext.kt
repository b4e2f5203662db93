/*
 * Adapts the shared BenchmarkTaskBuilder.allBenchmarkStates list to CommandContext's indexed state
 * access, and carries the data provider and a throughput tracker for a run.
 */
package kd.bos.olapServer.performanceStatistics

class BenchmarkContext(val dataProvider: BenchmarkDataProvider) : CommandContext() {
    val benchmarkThroughput: BenchmarkThroughput = BenchmarkThroughput()

    override fun getCommandExecuteStateSize(): Int {
        return BenchmarkTaskBuilder.allBenchmarkStates.size
    }

    override fun getCommandExecuteState(index: Int): CommandExecuteState {
        return BenchmarkTaskBuilder.allBenchmarkStates[index]
    }
}
