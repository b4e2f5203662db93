/*
 * Carries the cube workspace, optional main dimension and main measure for a computing run,
 * together with a replaceable target-key comparer and a shared factor counter.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace

class ComputingContext(val cubeWorkspace: CubeWorkspace, val mainDimension: Dimension?, val mainMeasure: Measure) {
    var targetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer.getDefault()
    /**
     * AtomicLong lets several worker threads update the count without locking.
     */
    val factorCount = AtomicLong()

    /**
     * Read from the workspace metadata on each access rather than stored.
     */
    val cube: Cube
        get() = cubeWorkspace.metadata
}
