/*
 * Supplies the source for a factor-collecting task whose filter is not simple: the input rows are
 * wrapped in an iterator that pairs keys with dependent units under the computing level's filter.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace

/**
 * Passes false as isSimpleFilter, so the query session is not built for a simple filter.
 */
internal class CollectComplexFactorTask(computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer) : CollectFactorTask(computingWorkspace, units, isSimpleFilter = false)
{

    /**
     * A new dependency mapper is created from the units on every call, and it is passed to
     * TargetComplexIterator together with the workspace cube and that filter.
     */
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>) : IKeyUnitPairIterator {
        val wk = computingWorkspace
        val dependencies = units.createMapper()

        return TargetComplexIterator(wk.cube, dependencies, rowsItr,
                wk.computingLevel.filter)
    }


}
