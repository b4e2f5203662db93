/*
 * Benchmarks disk I/O: init writes one large file of alternating 0 and 1 bytes once, and each
 * execute copies it to a new numbered file and then deletes the copy. The shared AtomicInteger
 * makes the copy names distinct across tasks that share it. close deletes the whole hardware
 * benchmark folder, along with the source file.
 */
package kd.bos.olapServer.performanceStatistics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer.tools.FileTools

class IOBenchmarkTask(name: String, private val fileNumber: AtomicInteger, ctx: BenchmarkContext) : BenchmarkTask( name, ctx) {

    override fun getStatisticCount(): Long = 256

    private val ioBenchmarkPath = Paths.get(ctx.dataProvider.benchmarkPath, "hardware")

    private val fileName = "IOBenchmark.profile"

    private var sourceFile: Path? = null

    private val fileSize: Int = 256 * 1024 * 1024

    override fun init() {
        // Skips the write when a clone already holds the source file.
        if (this.sourceFile == null){
            val file = ioBenchmarkPath.toFile()
            if (!file.exists()) {
                file.mkdirs()
            }
            this.sourceFile = Paths.get(ioBenchmarkPath.toString(), this.fileName)

            Files.newOutputStream(sourceFile).use {  out ->
                val buffer = ByteArray(1024){ i -> (i%2).toByte() }
                // The range is inclusive, so it makes 262145 writes of 1024 bytes, which is 1 KiB
                // more than fileSize.
                for (offset in 0..this.fileSize step buffer.size ) {
                    out.write(buffer)
                }
            }
        }
    }

    override fun execute() {
        // REPLACE_EXISTING lets a reused name overwrite a copy left over from an earlier run.
        val targetFile = Files.copy(this.sourceFile,
                Paths.get(ioBenchmarkPath.toString(), this.fileName + this.fileNumber.incrementAndGet() + ".copy.profile"),
                StandardCopyOption.REPLACE_EXISTING)
        targetFile.toFile().delete()
    }

    override fun close() {
        FileTools.deleteDir(ioBenchmarkPath.toFile())
    }

    /**
     * The clone shares the counter and the source file, so its init does no rewrite and its copies
     * get different names.
     */
    fun clone(): IOBenchmarkTask {
        val task =  IOBenchmarkTask(this.name, this.fileNumber, this.ctx)
        task.sourceFile = this.sourceFile
        return task
    }
}
