package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Walks computed targets. The properties are valid only after next() has returned true.
 */
interface IComputingResultIterator : IIterator {
    val targetKey: IDimensionKeys

    val targetValue: Any?

    /**
     * The row index of the target in the main cube, or a negative value when it is not known.
     */
    val mainCubeRowIndex: Long
}
