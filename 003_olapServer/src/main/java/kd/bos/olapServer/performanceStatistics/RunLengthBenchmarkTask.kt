/*
 * Benchmarks reads from a run-length-encoded int list stored in temporary files. The list is
 * filled with dataTotal values that repeat a 64-entry pattern. That pattern either has long runs
 * of equal values or is 0 to 63, which has no repeats. Each execute reads statisticCount elements
 * at random or in sequential order. clone copies the segment, so tasks do not share a list.
 */
package kd.bos.olapServer.performanceStatistics

import java.nio.file.Paths
import java.util.Random
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.tools.FileTools

private const val dataStep = 64

public class RunLengthBenchmarkTask(name: String, ctx: BenchmarkContext, private val dataTotal: Int, private val isCompress:Boolean, private val statisticCount: Long, var isRandom: Boolean = true) : BenchmarkTask(name, ctx) {

    private var operateSegment: RunLengthMutableListInt? = null

    private var indexGenerator:IndexGenerator? = null

    override fun init() {
        if (this.operateSegment == null) {
            this.operateSegment = createRunLengthData(createTemplateArray())
        }
        // The generator is rebuilt on every init, so sequential reads start again at index 0.
        this.indexGenerator = if (this.isRandom)RandomIndexGenerator(this.operateSegment!!.count) else OrderIndexGenerator(this.operateSegment!!.count)
    }

    private  fun createRunLengthData(templateData: IntArray): RunLengthMutableListInt {
        val path = Paths.get(ctx.dataProvider.benchmarkPath, "hardware").toString()
        FileTools.createFile(path, false)
        // nanoTime in the names keeps file names apart between tasks that share the folder.
        val rkFilePath = Paths.get(path, "rk" + System.nanoTime() + ".temp").toString()
        FileTools.createFile(rkFilePath, true)
        val indexFilePath = Paths.get(path, "index" + System.nanoTime() + ".temp").toString()
        FileTools.createFile(indexFilePath, true)
        val metadata = RunLengthMetadata(rkFilePath)
        val indexMetaData = ListMetadata(indexFilePath)
        val list = RunLengthMutableListInt(indexMetaData, metadata)

        for(i in (0 until dataTotal)){
            // Repeats the pattern with period dataStep; for example, dataTotal 130 holds two full
            // patterns and then the values at pattern indexes 0 and 1.
            list.add(templateData[i % dataStep])
        }
        list.force()
        return  list
    }

    private fun createTemplateArray(): IntArray {
       return if(isCompress) {
            // Indexes 0 to 19 and 45 to 63 are 0, and 20 to 44 are 1, so each period has three
            // runs.
            IntArray(dataStep) { if (20 > it || 44 < it) 0 else 1 }
       }else{
            IntArray(dataStep) { it }
       }
    }

    override fun getStatisticCount(): Long {
        return this.statisticCount
    }

    override fun execute() {
        val gen = this.indexGenerator!!
        val segment = this.operateSegment!!
        for(i in (0 until getStatisticCount())){
            segment.get(gen.getIndex())
        }
    }

    fun clone(isRandom: Boolean): RunLengthBenchmarkTask {
        // Locks on this task, so two clones of it never copy the segment at the same time.
        synchronized(this){
            val task = RunLengthBenchmarkTask(this.name, this.ctx, dataTotal, isCompress, getStatisticCount(), isRandom)
            task.operateSegment = this.operateSegment?.clone()
            return task
        }
    }

    override fun close() {
        // Needs init or clone to have set the segment first.
        this.operateSegment!!.close()
    }


    private interface IndexGenerator{

        public fun getIndex(): Int
    }

    private class RandomIndexGenerator(val count: Int) : IndexGenerator{
        private val random: Random = Random()
        /**
         * Picks a uniform index from 0 to count minus 1.
         */
        override fun getIndex() = random.nextInt(count)
    }

    public class OrderIndexGenerator(val count: Int) : IndexGenerator{

        private var _currentIndex = 0

        override fun getIndex(): Int {
            // Indexes wrap at count, so reads cycle through the list in order.
            val i = this._currentIndex++
            return  i % count
        }
    }
}
