/*
 * Generates synthetic cube rows from fixed per-dimension value rules and writes them into the cube
 * workspace to measure write throughput. execute builds a DimGroupDataItr from the builder that
 * getReverseSequenceBuilder configures, then streams its rows into one writer. Each row's member
 * indexes come from the iterator's resultIntArray, and only the first measure's value is written.
 * The writer is forced inside a ParallelTaskManager scope once writing ends, whether it finishes
 * or fails.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.CubeWorkspace

class CubeBenchmarkTask(
    name: String,
    ctx: BenchmarkContext,
    private val dataCount: Long) : BenchmarkTask(name, ctx) {

    private val provider: BenchmarkDataProvider = ctx.dataProvider
    private val cubeWorkspace: CubeWorkspace = provider.cubeWorkspace
    private val cube: Cube = provider.cube

    /**
     * Reports the requested dataCount, not the number of rows actually written, which can be lower
     * if the iterator runs out or the token stops.
     */
    override fun getStatisticCount() = dataCount

    override fun execute() {
        // Dimension order here must match the index order used by getReverseSequenceBuilder, since
        // both rely on cube.dimensions.
        val dimArray = cube.dimensions.toList().toTypedArray()
        val measures = arrayOf(cube.measures[0])

        var count = 0
        // The starting array holds -1 for every dimension and has one slot per dimension.
        val itr = DimGroupDataItr(
            dimArray, measures,
            getReverseSequenceBuilder(IntArray(cube.dimensions.count) { -1 })
        )
        cubeWorkspace.createWriter()
            .use { writer ->
                try {
                    // key and value are created once and reused for every row; key is built over
                    // the iterator's resultIntArray.
                    val key = SimpleRowKey(cube, itr.resultIntArray)
                    val value = SingleMeasureValues(cube.measures.count, 0)
                    val ct = CancellableToken.continueToken
                    // Stops at whichever comes first: the iterator runs out, dataCount rows are
                    // written, or the continue token refuses.
                    while (itr.next() && count < dataCount && ct.canContinue()) {
                        value.mainMeasureValue = itr.currentRowMeasureValue[0]
                        writer.addOrUpdate(key, value)
                        count++
                    }
                } finally {
                    // Sits in finally so buffered writes are forced even when addOrUpdate throws
                    // or the loop ends early.
                    ParallelTaskManager.begin().use {
                        writer.force()
                    }
                }
            }
    }

    /**
     * Picks a value rule for each dimension by its name. A dimension name not listed throws
     * RuntimeException carrying that name, so the cube must contain only these dimensions.
     */
    private fun getReverseSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder {
        val sequenceBuilder = IntArraySequenceBuilder(intArray)
        cube.dimensions.forEachIndexed {
                i, dim ->
            when(dim.name){
                "Account" -> sequenceBuilder.setRangeValue(i, 0, 4999)
                "Entity" -> sequenceBuilder.setRangeValue(i, 0, 999)
                "Period" -> sequenceBuilder.setRangeValue(i, 0, 1)
                "Scenario" -> sequenceBuilder.setRangeValue(i, 0, 1)
                "Process" -> sequenceBuilder.setMapValue(0, i, 1) {
                        // For example, p = 6 gives outVal[0] = 2.
                        p, outVal ->
                    outVal[0] = p % 4
                }
                "InternalCompany" -> sequenceBuilder.setMapValue(1, i, 3){
                        p, outVal ->
                    for (j in 0..2) {
                        // For example, p = 2 fills outVal with 6, 7, 8.
                        outVal[j] = p * 3 + j
                    }
                }
                "Year" -> sequenceBuilder.setFixedValue(i, 0)
                "AuditTrail" -> sequenceBuilder.setFixedValue(i, 0)
                "Currency" -> sequenceBuilder.setFixedValue(i, 0)
                "ChangeType" -> sequenceBuilder.setFixedValue(i, 0)
                "DataSort" -> sequenceBuilder.setFixedValue(i, 0)
                "MultiGAAP" -> sequenceBuilder.setFixedValue(i, 0)
                "Version" -> sequenceBuilder.setFixedValue(i, 0)
                else -> throw RuntimeException(dim.name)
            }
        }
        return sequenceBuilder.reverse()
    }
}
