package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer.computingEngine.ComputingLevel
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace

/**
 * What the tasks of one computing level share: the level with its units, the unit mappers and the
 * temporary lists the tasks fill. Closing it releases the temporary lists.
 */
class ComputingWorkspace(
    val ctx: ComputingContext,
    val computingLevel: ComputingLevel,
    val resourcePool: ByteBufferResourcePool
) : Closeable {
    val cubeWorkspace: CubeWorkspace
        get() = ctx.cubeWorkspace

    val cube: Cube
        get() = ctx.cube

    val mainMeasure: Measure
        get() = ctx.mainMeasure

    /**
     * Unit sequences index this container in the order the level holds its units.
     */
    val dependencyContainer: UnitDependencyMapperContainer = computingLevel.createDependencyMapperContainer()

    val sharedResourceContainer = SharedComputingResourceContainer(ctx, resourcePool)

    override fun close() {
        sharedResourceContainer.close()
    }
}
