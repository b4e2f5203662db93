/*
 * Serializable holder of benchmark results: total write and update times plus throughput figures
 * for query, aggregation, formula computing, CPU, memory and IO, most paired with a multi
 * counterpart.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Serializable

// 统计数量，除以每项耗时，得到1秒多少次。
class BenchmarkThroughput : Serializable {
    // 插入总耗时。
    var writeTime = 0L
    // 更新总耗时。
    var updateTime = 0L
    /**
     * All fields start at 0, so any figure not filled in reads as zero.
     */
    var queryThroughput = 0L
    var multiQueryThroughput = 0L
    var aggComputingThroughput = 0L
    var multiAggComputingThroughput = 0L
    var felComputingThroughput = 0L
    var multiFelComputingThroughput = 0L
    var cpuThroughput = 0L
    var multiCPUThroughput = 0L
    var memoryRandomThroughput = 0L
    var memoryOrderThroughput = 0L
    var multiMemoryRandomThroughput = 0L
    var multiMemoryOrderThroughput = 0L
    var ioOrderThroughput = 0L
    var multiIoOrderThroughput = 0L
}
