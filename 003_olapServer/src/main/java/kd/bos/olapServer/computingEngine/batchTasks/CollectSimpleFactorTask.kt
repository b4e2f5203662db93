/*
 * Builds the simple variant of factor collection: it always asks the base class for a
 * simple-filter query session and maps query rows to factor/unit pairs with TargetSimpleIterator.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace

internal class CollectSimpleFactorTask(computingWorkspace: ComputingWorkspace,
                                       units: UnitDependencyMapperContainer.UnitContainer) : CollectFactorTask(computingWorkspace, units, true) {

    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator
    {
        val wk = computingWorkspace
        // Each call creates a new unit mapper, so every execution starts from fresh mapping state.
        return TargetSimpleIterator(wk.cube, units.createMapper(), rowsItr)
    }
}
