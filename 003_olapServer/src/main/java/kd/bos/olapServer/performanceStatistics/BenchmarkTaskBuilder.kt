/*
 * Runs a fixed series of OLAP server benchmarks (cube write and update, queries, aggregate and FEL
 * computing, CPU, memory and IO) and stores each throughput in one BenchmarkThroughput, which is
 * saved as JSON under rootPath. The constructor sizes the workloads, with much smaller counts when
 * onlyUnitTest is set, checks free disk space and builds the data provider and BenchmarkContext in
 * a temp directory. run calls the phases in a fixed order, and each phase calls ctx.setTimeState
 * before it measures. Results are counted items per second; multi-thread phases start one thread
 * per available processor and add up what the threads return.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class BenchmarkTaskBuilder (val rootPath: String, databasePath: String, private val onlyUnitTest:Boolean):Closeable{
    private val benchmarkRootPath: String
    private val dataCount: Long
    private val updateCount: Long
    private val smallDataCount:Int
    private val bigDataCount: Int
    /**
     * Free space needed for a full run: 32 GiB in bytes.
     */
    private val needSpaceSize = 32L*1024*1024*1024
    private val dataProvider: BenchmarkDataProvider
    internal val ctx:BenchmarkContext
    private val benchmarkThroughput:BenchmarkThroughput

    init {
        // Each count below takes its smaller value in unit-test mode and its full value otherwise.
        dataCount = if (onlyUnitTest){0x7a120L} else {60L*1000*1000}
        updateCount = if (onlyUnitTest){0x186a0L} else {30L*1000*1000}
        smallDataCount = if(onlyUnitTest) {0x24} else {360*1000}
        bigDataCount = if(onlyUnitTest) {0x168} else {36*1000*1000}
        if (!onlyUnitTest){
            // The disk-space check runs only for a full run; unit-test mode skips it.
            val rootFile = Paths.get(databasePath).toFile()
            val freeSpace = rootFile.freeSpace
            if (freeSpace < needSpaceSize){
                // Both sizes are whole GiB by integer division, so 20.7 GiB free is reported as
                // "20GB".
                throw Res.getRuntimeException(Res.notEnoughDiskSpace, "${freeSpace / 1024 / 1024 / 1024}GB",
                        "${needSpaceSize / 1024 / 1024 / 1024}GB")
            }
        }
        // All benchmark data goes under this temp path, and close deletes the directory.
        benchmarkRootPath = FileTools.getTempPath(databasePath)
        dataProvider = BenchmarkDataProvider(benchmarkRootPath)
        ctx = BenchmarkContext(dataProvider)
        benchmarkThroughput = ctx.benchmarkThroughput
    }

    /**
     * The session is optional; when one is given, its context becomes the benchmark context so
     * work run through it reports against ctx.
     */
    fun run(session: OlapSession?){
        if (session != null)
            session.context = ctx
        writeBenchmarkTask()
        updateBenchmarkTask()
        queryBenchmarkTask()
        aggComputingBenchmarkRunTask()
        felComputingBenchmarkRunTask()
        // The data provider is closed once the cube-based phases are done; the CPU, memory and IO
        // phases after it build their own tasks.
        dataProvider.close()
        cpuRunBenchmarkTask()
        memoryRunBenchmarkTask()
        ioRunBenchmarkTask()
        saveResult()
    }

    private fun saveResult(){
        // The writeResult state is set before the profile file is written, so the state shows the
        // save step while it runs.
        ctx.setTimeState(writeResult)
        val dirPath = Paths.get(rootPath, "olaplogs", "profile").toString()
        FileTools.autoMakeDir(dirPath);
        FileTools.writeToFile(JsonHelper.mapper.writeValueAsString(benchmarkThroughput),
                Paths.get(dirPath, "benchmark.profile").toString())
    }

    private fun writeBenchmarkTask() {
        ctx.setTimeState(writeCube)
        val task1 = CubeBenchmarkTask(Res.cubeBenchmarkTaskName, ctx, dataCount)
        // Write and update take one timed run with runCount 1 and skip the six-run trimming that
        // the later phases use.
        benchmarkThroughput.writeTime = measureTaskThroughput(task1, 1)
    }

    private fun updateBenchmarkTask() {
        ctx.setTimeState(updateCube)
        val task = UpdateBenchmarkTask(Res.cubeBenchmarkTaskName, ctx, updateCount)
        benchmarkThroughput.updateTime = measureTaskThroughput(task, 1)
    }

    private fun queryBenchmarkTask(){
        val selectCommandInfos = dataProvider.getSelectCommandInfos()
        val cmdNum = selectCommandInfos.size
        val testNum = if (onlyUnitTest){10} else {200}
        ctx.setTimeState(singleThreadSelect)
        // Single-thread figure: each select command is measured through the trimmed six-run
        // average with testNum executions per run, and the results are then averaged over all
        // commands.
        benchmarkThroughput.queryThroughput = measureAverageThroughput(cmdNum, testNum, {
            QueryBenchmarkTask(Res.queryBenchmarkTaskName, selectCommandInfos[it], ctx)})
        ctx.setTimeState(multiThreadSelect)
        // Every processor thread runs the same loop over all commands, and the per-thread results
        // are added, so this is a total across threads and not a per-thread average.
        benchmarkThroughput.multiQueryThroughput = commandMultiThread({
                measureAverageThroughput(cmdNum, testNum
            , {QueryBenchmarkTask(Res.queryBenchmarkTaskName, selectCommandInfos[it], ctx)})
        })
    }

    /**
     * Integer mean over the tasks; for example, tasks giving 300, 600 and 900 return 1800 / 3 =
     * 600.
     */
    fun measureAverageThroughput(taskCount:Int, runCount: Int, createTask: (Int)-> BenchmarkTask):Long {
        var throughput = 0L
        (0 until taskCount).forEach {
            throughput += measureAverageThroughput(createTask(it), runCount)
        }
        return throughput / taskCount
    }


    /**
     * Creates one task and one unstarted thread per processor, runs body on each thread and
     * returns the sum of their throughputs, or rethrows the first exception after all threads have
     * finished.
     */
    private fun <T>commandMultiThread(createTask: () -> T, body: (T)-> Long): Long{
        val threadArray = ArrayList<Thread>()
        val multiThroughput =  AtomicLong()
        var exception: Exception? = null
        for (i in 0 until availableProcessors){
            // createTask runs on the calling thread before any worker starts, so side effects such
            // as adding clones to a list happen one at a time.
            val task = createTask()
            val olapContext = OlapContext.currentContext
            val t1 = thread(false) {
                // Each worker runs inside a new context built from the caller's current context,
                // so it sees the same context the caller has.
                OlapContext.newContext(olapContext, {
                    val throughput = body(task)
                    multiThroughput.addAndGet(throughput)
                }, {
                    e ->
                    synchronized(this){
                        if (exception == null){
                            exception = e
                        }
                    }
                    // Cancelling the shared cancellable lets the other workers stop early, because
                    // measureTaskThroughput checks the continue token.
                    OlapContext.tryGetContext(ICancellable::class.java)?.cancel(e)
                })
            }
            threadArray.add(t1)
        }
        // All threads are started only after every task is created, so they run at the same time.
        for (it in threadArray)
            it.start()
        for (it in threadArray)
            it.join()
        // Rethrown only after every thread is joined, so no worker is still running when the
        // caller sees the failure.
        exception?.let { throw it }
        return multiThroughput.get()
    }

    /**
     * Overload for body code that needs no per-thread task: each thread gets a placeholder object
     * and just calls body.
     */
    private fun commandMultiThread(body: ()-> Long):Long{
        return commandMultiThread({Any()}, {body()})
    }

    /**
     * Same single-thread then multi-thread pattern as the query phase, using the aggregate
     * computing commands.
     */
    private fun aggComputingBenchmarkRunTask() {
        val computingCommandInfos = dataProvider.getComputingCommandInfos()
        val cmdNum = computingCommandInfos.size
        val testNum = if (onlyUnitTest){10} else {200}
        ctx.setTimeState(singleThreadAggComputing)
        benchmarkThroughput.aggComputingThroughput = measureAverageThroughput(cmdNum, testNum, {
            ComputingBenchmarkTask(Res.computingBenchmarkTaskName, computingCommandInfos.get(it), ctx) })
        ctx.setTimeState(multiThreadAggComputing)
        benchmarkThroughput.multiAggComputingThroughput = commandMultiThread({measureAverageThroughput(cmdNum, testNum,
                {ComputingBenchmarkTask(Res.computingBenchmarkTaskName, computingCommandInfos.get(it), ctx) })})
    }

    /**
     * Same pattern as aggregate computing, but the commands come from getComputingFelCommandInfos.
     */
    private fun felComputingBenchmarkRunTask() {
        val computingCommandInfos = dataProvider.getComputingFelCommandInfos()
        val cmdNum = computingCommandInfos.size
        val testNum = if (onlyUnitTest){10} else {200}
        ctx.setTimeState(singleThreadFelComputing)
        benchmarkThroughput.felComputingThroughput = measureAverageThroughput(cmdNum, testNum, {
            ComputingBenchmarkTask(Res.computingBenchmarkTaskName, computingCommandInfos.get(it), ctx) })
        ctx.setTimeState(multiThreadFelComputing)
        benchmarkThroughput.multiFelComputingThroughput = commandMultiThread({measureAverageThroughput(cmdNum, testNum,
                {  ComputingBenchmarkTask(Res.computingBenchmarkTaskName, computingCommandInfos.get(it), ctx) })})
    }

    private fun cpuRunBenchmarkTask() {
        val task = RunLengthBenchmarkTask(Res.multiCPUBenchmarkTaskName, ctx, smallDataCount, true, smallDataCount.toLong())
        // taskList keeps the original task and every clone made by multiThread, so the finally
        // block closes all of them even when a measurement throws.
        val taskList = ArrayList<RunLengthBenchmarkTask>()
        taskList.add(task)
        try {
            ctx.setTimeState(singleThreadCPU)
            benchmarkThroughput.cpuThroughput = measureAverageThroughput(task, 1)
            ctx.setTimeState(multiThreadCPU)
            benchmarkThroughput.multiCPUThroughput = multiThread(task, 1, taskList)
        }finally {
            for (item in taskList){
                item.close()
            }
        }
    }

    /**
     * Converts nanoseconds to a per-second rate; for example, 2,000,000 items in 500,000,000 ns
     * gives 4,000,000.
     */
    private fun computingThroughput(time:Long, dataCount: Long):Long{
        return dataCount * 1000000000L / time
    }


    private fun ioRunBenchmarkTask() {
        // use closes the original IO task when the phase ends, whether it succeeds or throws.
        IOBenchmarkTask(Res.multiIOBenchmarkTaskName, AtomicInteger(), ctx).use { task ->
            ctx.setTimeState(singleThreadIO)
            benchmarkThroughput.ioOrderThroughput = measureAverageThroughput(task, 1)
            ctx.setTimeState(multiThreadIO)
            // Each thread gets its own clone of the IO task, so the threads do not share one task
            // instance.
            benchmarkThroughput.multiIoOrderThroughput = commandMultiThread({task.clone()},
                    { newTask -> measureAverageThroughput(newTask, 1) })
        }
    }

    private fun memoryRunBenchmarkTask() {
        // Random memory access is measured first, then sequential access, each single-thread and
        // then multi-thread.
        val task = RunLengthBenchmarkTask(Res.multiMemoryBenchmarkTaskNmae, ctx, bigDataCount, false, bigDataCount.toLong(), true)
        val taskList = ArrayList<RunLengthBenchmarkTask>()
        taskList.add(task)
        try {
            ctx.setTimeState(singleThreadRandomMemory)
            benchmarkThroughput.memoryRandomThroughput = measureAverageThroughput(task, 1)
            ctx.setTimeState(multiThreadRandomMemory)
            benchmarkThroughput.multiMemoryRandomThroughput = multiThread(task, 1, taskList)
            ctx.setTimeState(singleThreadOrderMemory)
            // clone(false) makes the sequential-access variant; it is added to taskList so the
            // finally block closes it.
            val orderTask = task.clone(false)
            taskList.add(orderTask)
            benchmarkThroughput.memoryOrderThroughput = measureAverageThroughput(orderTask, 1)
            ctx.setTimeState(multiThreadOrderMemory)
            benchmarkThroughput.multiMemoryOrderThroughput = multiThread(task, 1, taskList, false)
        }finally {
            for (item in taskList){
                item.close()
            }
        }
    }

    /**
     * Each per-thread clone is added to taskList so the caller can close it later; isRandom picks
     * random or sequential access for the clones.
     */
    private fun  multiThread(task: RunLengthBenchmarkTask, runCount: Int, taskList: MutableList<RunLengthBenchmarkTask>, isRandom: Boolean = true):Long{
        return commandMultiThread( {task.clone(isRandom).apply {
            taskList.add(this)
        }}, { measureAverageThroughput(it, runCount)})
    }

    // Average of six measurements, leaving out the highest and the lowest one
    private fun measureAverageThroughput(task: BenchmarkTask, runCount:Int):Long{
        // For example, runs of 10, 20, 30, 40, 50 and 60 sum to 210; removing 60 and 10 leaves
        // 140, and 140 / 4 = 35.
        return LongArray(6){
            measureTaskThroughput(task, runCount)
        }.run {
            val maxValue = max()
            val minValue = min()
            (sum() - maxValue - minValue)/ (size - 2)
        }
    }

    private fun measureTaskThroughput(task: BenchmarkTask, runCount: Int):Long{
        val time: Long
        var statisticCount = 0L
        val continueToken = CancellableToken.continueToken
        // If the token already says stop, init is skipped and elapsed time is reported as 0.
        if (continueToken.canContinue()){
            // init is called before the start time is taken, so setup is not part of the timing.
            task.init()
            val start = System.nanoTime()
            for (i in 0 until runCount) {
                if (continueToken.canContinue())
                    task.execute()
                // The statistic count grows on every loop pass, so with runCount 3 it is three
                // passes' counts over the total elapsed time.
                statisticCount += task.getStatisticCount()
            }
            time = System.nanoTime() - start
        }else{
            time = 0L
        }
        return computingThroughput(time, statisticCount)
    }

    /**
     * The phase states are numbered 1 to 18 in the order run and close set them.
     */
    companion object {
        val writeCube = CommandExecuteState("writeCube", true, 1)
        val updateCube = CommandExecuteState("updateCube", true, 2)
        val singleThreadSelect = CommandExecuteState("signThreadSelect", true, 3)
        val multiThreadSelect = CommandExecuteState("multiThreadSelect", true, 4)
        val singleThreadAggComputing = CommandExecuteState("singleThreadAggComputing", true, 5)
        val multiThreadAggComputing = CommandExecuteState("multiThreadAggComputing", true, 6)
        val singleThreadFelComputing = CommandExecuteState("singleThreadFelComputing", true, 7)
        val multiThreadFelComputing = CommandExecuteState("multiThreadFelComputing", true, 8)
        val singleThreadCPU = CommandExecuteState("singleThreadCPU", true, 9)
        val multiThreadCPU = CommandExecuteState("multiThreadCPU", true, 10)
        val singleThreadRandomMemory = CommandExecuteState("singleThreadRandomMemory", true, 11)
        val multiThreadRandomMemory = CommandExecuteState("multiThreadRandomMemory", true, 12)
        val singleThreadOrderMemory = CommandExecuteState("singleThreadOrderMemory", true, 13)
        val multiThreadOrderMemory = CommandExecuteState("multiThreadOrderMemory", true, 14)
        val singleThreadIO = CommandExecuteState("singleThreadIO", true, 15)
        val multiThreadIO = CommandExecuteState("multiThreadIO", true, 16)
        val writeResult = CommandExecuteState("writeResult", true, 17)
        val endTask = CommandExecuteState("end", true, 18)
        /**
         * Lists the begin state followed by every phase state in run order.
         */
        val allBenchmarkStates = arrayOf(CommandExecuteState.begin,
                writeCube, updateCube, singleThreadSelect, multiThreadSelect, singleThreadAggComputing,
                multiThreadAggComputing, singleThreadFelComputing, multiThreadFelComputing, singleThreadCPU,
                multiThreadCPU, singleThreadRandomMemory, multiThreadRandomMemory, singleThreadOrderMemory, multiThreadOrderMemory,
        singleThreadIO, multiThreadIO, writeResult, endTask)
    }

    /**
     * Closes the provider, deletes the temp benchmark directory and then marks the end state.
     */
    override fun close() {
        dataProvider.close()
        FileTools.deleteDir(File(benchmarkRootPath))
        ctx.setTimeState(endTask)
    }
}
