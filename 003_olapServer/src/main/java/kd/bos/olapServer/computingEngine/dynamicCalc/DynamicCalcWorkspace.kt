/*
 * Supplies the computing workspace with a DynamicCalcResourceContainer built over the workspace's
 * tempCubeStorage whenever the base class asks for a thread resource.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube

/**
 * 动态计算工作空间
 */
class DynamicCalcWorkspace( cube: Cube, resourcePool: ByteBufferResourcePool) : AbstractComputingWorkspace<DynamicCalcResourceContainer>(cube, resourcePool) {

    override fun createThreadResource(): DynamicCalcResourceContainer {
        return DynamicCalcResourceContainer(tempCubeStorage)
    }

}
