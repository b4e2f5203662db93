/*
 * Holds computing state shared by all threads of one computation. It hands each thread a resource
 * container over the same temp storage. It also lazily builds two partitioned concurrent lists,
 * one for factor rows and one for aggregate results, and picks each item's partition by hashing
 * its key. Both lists are created only on first access to targetList or aggResultList. The poll,
 * flush and close methods check initialization first and return null or do nothing if a list was
 * never built.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer.storages.tempStorages.ConcurrentMutableList
import kd.bos.olapServer.storages.tempStorages.IGetIndexFunction
import kd.bos.olapServer.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer.storages.tempStorages.MutableListAggResult

class SharedComputingResourceContainer(
    internal val ctx: ComputingContext,
    resourcePool: ByteBufferResourcePool
) :
    AbstractComputingWorkspace<ComputingResourceContainer>(ctx.cube, resourcePool) {

    /**
     * Each thread's container shares this workspace's context and temp cube storage.
     */
    override fun createThreadResource(): ComputingResourceContainer {
        return ComputingResourceContainer(ctx, tempCubeStorage)
    }

    /**
     * Partition count is 2 when fewer than two thread resources exist; otherwise it is the
     * resource count, doubled for partitioned cubes. For example, 4 resources on a partitioned
     * cube give 8.
     */
    internal fun getMapCount():Int{
        val rate = if (ctx.cube.enabledPartition)
            2
        else
            1
        return if (resourceCount < 2)
            2
        else
            resourceCount * rate
    }

    private val _concurrentMutableListBuilder = lazy {
        val containerSize = getMapCount()
        ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>(
            containerSize,
            {
                tempCubeStorage.createMutableLinkedListFactorRow(
                    ctx.mainMeasure,
                    ctx.targetKeyComparer
                )
            },
            ConcurrentMutableListGetIndex(containerSize)
        )
    }

    val targetList: ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>
        get() = _concurrentMutableListBuilder.value

    private val _pollIndex = AtomicInteger()

    /**
     * Returns null without building the list if targetList was never accessed.
     */
    fun pollSubTargetList(): MutableLinkedListFactorRow? {
        return if (_concurrentMutableListBuilder.isInitialized())
            _concurrentMutableListBuilder.value.getCreatedList(_pollIndex)
        else null
    }

    /**
     * Returns the poll cursor to 0 so pollSubTargetList can go over the lists again.
     */
    fun resetPollIndex() {
        _pollIndex.set(0)
    }

    internal class ConcurrentMutableListGetIndex(private val mapCount:Int) : IGetIndexFunction<CalcUnitFactor> {
        override fun invoke(item: CalcUnitFactor): Int {
            val hashcode = item.targetKey.hashCode()
            // Folding the high 16 bits into the low ones and clearing the sign bit gives a
            // non-negative bucket below mapCount. For example, hashCode -1 becomes 0x7FFF0000, and
            // % 4 gives 0.
            return ((hashcode xor (hashcode ushr 16)) and 0x7fff_ffff) % mapCount
        }

    }

    private val _aggConcurrentMutableListBuilder = lazy {
        val containerSize = getMapCount()
        ConcurrentMutableList<MutableListAggResult, AggResult>(
            containerSize,
            {
                tempCubeStorage.createMutableListAggResult(
                    ctx.mainMeasure,
                    ctx.targetKeyComparer
                )
            },
            ConcurrentMutableListAggResultGetIndex(containerSize)
        )
    }

    val aggResultList: ConcurrentMutableList<MutableListAggResult, AggResult>
        get() = _aggConcurrentMutableListBuilder.value

    private val _pollAggResultListIndex = AtomicInteger()

    fun pollSubAggTargetList(): MutableListAggResult? {
        return if (_aggConcurrentMutableListBuilder.isInitialized())
            _aggConcurrentMutableListBuilder.value.getCreatedList(_pollAggResultListIndex)
        else null
    }

    /**
     * Flushes only when aggResultList was already built, so calling it early creates nothing.
     */
    fun flushAggResultList(){
        if (_aggConcurrentMutableListBuilder.isInitialized()) {
            _aggConcurrentMutableListBuilder.value.flush()
        }
    }

    internal class ConcurrentMutableListAggResultGetIndex(
        private val mapCount: Int
    ) : IGetIndexFunction<AggResult> {
        override fun invoke(item: AggResult): Int {
            val hashcode = item.key.hashCode()
            return ((hashcode xor (hashcode ushr 16)) and 0x7fff_ffff) % mapCount
        }
    }

    override fun close() {
        // Repeated close does nothing, and lists that were never built are not created just to be
        // closed.
        if (!isClosed) {
            super.close()
            if (_concurrentMutableListBuilder.isInitialized()) {
                _concurrentMutableListBuilder.value.close()
            }
            if (_aggConcurrentMutableListBuilder.isInitialized()){
                _aggConcurrentMutableListBuilder.value.close()
            }
        }
    }
}
