/*
 * Runs the benchmark builder once against an empty temporary database folder. It then reads the
 * throughput JSON the run leaves under the root folder and checks that every figure is positive.
 * Finally it checks that the database folder is left empty.
 */
package kd.bos.olapServer.performanceStatistics

import java.nio.file.Files
import java.nio.file.Path

import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BenchmarkTaskBuilderTest {
    @TempDir
    lateinit var root: Path

    /** The small benchmark runs every task and writes its figures to olaplogs/profile/benchmark.profile. */
    @Test
    fun onlyUnitTestBenchmarkRunsAndReports() {
        val database = Files.createDirectories(root.resolve("database"))
        val session = OlapSession("")
        // use closes the builder after run, so anything that happens on close has finished before
        // the profile and the database folder are checked.
        BenchmarkTaskBuilder(root.toString(), database.toString(), true).use { it.run(session) }

        // The profile path is built from the first constructor argument, the root folder, and not
        // from the database folder.
        val profile = root.resolve("olaplogs").resolve("profile").resolve("benchmark.profile")
        // Reads the file with the project's shared Jackson mapper, so the file must be JSON whose
        // fields map onto BenchmarkThroughput.
        val throughput = JsonHelper.mapper.readValue(profile.toFile(), BenchmarkThroughput::class.java)
        assertTrue(throughput.writeTime > 0 && throughput.updateTime > 0, "write and update")
        assertTrue(throughput.queryThroughput > 0 && throughput.multiQueryThroughput > 0, "query")
        assertTrue(throughput.aggComputingThroughput > 0 && throughput.felComputingThroughput > 0, "computing")
        assertTrue(throughput.cpuThroughput > 0 && throughput.memoryRandomThroughput > 0 && throughput.memoryOrderThroughput > 0, "cpu and memory")
        assertTrue(throughput.ioOrderThroughput > 0 && throughput.multiIoOrderThroughput > 0, "io")
        // count of 0 means the run left no files or folders behind in the database directory.
        assertTrue(Files.list(database).use { it.count() } == 0L, "the temporary database is removed")
    }
}
