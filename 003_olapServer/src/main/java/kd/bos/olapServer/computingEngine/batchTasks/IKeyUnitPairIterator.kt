package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.computingEngine.FactorUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Pairs each collected factor value with the unit that reads it and the target key it serves.
 */
interface IKeyUnitPairIterator : IIterator {
    fun getFactorUnit(): FactorUnit

    fun getTargetKey(): IDimensionKeys

    fun getValue(): Any?

    fun getTargetKeyIndexAtMainCube(): Long

    fun getWriteNullToCube(): Boolean
}
