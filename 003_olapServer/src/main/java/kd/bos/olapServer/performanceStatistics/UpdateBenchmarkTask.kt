/*
 * Runs an update benchmark that writes up to updateCount rows into the cube through one workspace
 * writer, then forces the writes. A DimGroupDataItr supplies the rows: dimension keys come from a
 * sequence builder set up per dimension name, and the value comes from the cube's first measure.
 * execute creates one row key and one value holder and reuses them for every row.
 * getSequenceBuilder must recognise every dimension name in the cube, or the run stops before any
 * write.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey

class UpdateBenchmarkTask(name: String, ctx: BenchmarkContext, private val updateCount: Long) : BenchmarkTask(name, ctx) {
    private val provider = ctx.dataProvider
    private val cubeWorkspace = provider.cubeWorkspace
    private val cube = provider.cube

    override fun getStatisticCount(): Long
        = updateCount

    override fun execute() {
        val dimArray = cube.dimensions.toList().toTypedArray()
        val measures = Array(1) { cube.measures[0] }
        var count = 0
        // Every dimension slot starts at -1 until getSequenceBuilder sets it through the builder.
        DimGroupDataItr(dimArray, measures, getSequenceBuilder(IntArray(cube.dimensions.count) { -1 }), 39).let { itr ->
            cubeWorkspace.createWriter().use { writer ->
                try {
                    // The key is created once from the iterator's result array and reused for
                    // every addOrUpdate call.
                    val key = SimpleRowKey(cube, itr.resultIntArray)
                    val value = SingleMeasureValues(cube.measures.count, 0)
                    val continueToken = CancellableToken.continueToken
                    // itr.next() runs before the count check, so the iterator moves one row past
                    // the last row written. count is tested before it is incremented: with
                    // updateCount 3, the checks 0, 1 and 2 pass and 3 stops the loop.
                    while (itr.next() && (count++ < updateCount) && continueToken.canContinue()) {
                        value.mainMeasureValue = itr.currentRowMeasureValue[0]
                        writer.addOrUpdate(key, value)
                    }
                } finally {
                    // The writes are forced even when the loop ends by cancellation or an
                    // exception, inside a ParallelTaskManager scope that use closes.
                    ParallelTaskManager.begin().use { writer.force() }
                }
            }
        }
    }

    private fun getSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder {
        return IntArraySequenceBuilder(intArray).apply {
            for (dim in cube.dimensions.withIndex()) {
                when (dim.value.name) {
                    "Period" -> setFixedValue(dim.index, 0)
                    "Entity" -> setRangeValue(dim.index, 0, 999)
                    "InternalCompany" -> {
                        setMapValue( // each entity maps to 3 internal companies
                        1, dim.index, 3) {
                            intPtr, targetPtr ->
                            for (i in 0 until 3) {
                                // For example, entity 5 maps to internal companies 15, 16 and 17.
                                targetPtr[i] = intPtr * 3 + i
                            }
                        }
                    }
                    "Scenario" -> setRangeValue(dim.index, 0, 1)
                    "AuditTrail" -> setFixedValue(dim.index, 0)
                    "ChangeType" -> setFixedValue(dim.index, 0)
                    "Year" -> setFixedValue(dim.index, 0)
                    "Account" -> setRangeValue(dim.index, 0, 4999)
                    "Currency" -> setFixedValue(dim.index, 0)
                    "MultiGAAP" -> setFixedValue(dim.index, 0)
                    "Process" -> { // each account maps to one of 4 process members
                        // For example, account 10 maps to process 10 % 4 = 2.
                        setMapValue(0, dim.index, 1) {
                            intPtr, targetMap ->
                            targetMap[0] = intPtr % 4
                        }
                    }
                    "DataSort" -> setFixedValue(dim.index, 0)
                    "Version" -> setFixedValue(dim.index, 0)
                    else ->
                    {
                        // An unrecognised dimension name aborts the run, with that name as the
                        // message.
                        throw RuntimeException(dim.value.name)
                    }
                }
            }
        }
    }
}
