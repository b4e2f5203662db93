package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace

/**
 * Batching is turned off in the base task for complex factors.
 */
class CollectComplexFactorTask(computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer) : CollectFactorTask(computingWorkspace, units, useBatch = false)
{

    /**
     * Builds a new dependency mapper on each call, filtered by the workspace's current computing
     * level.
     */
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any>>) : IKeyUnitPairIterator {
        val wk = computingWorkspace
        val dependencies = units.createMapper()

        return TargetComplexIterator(wk.cube, dependencies, rowsItr,
                wk.computingLevel.filter)
    }


}
