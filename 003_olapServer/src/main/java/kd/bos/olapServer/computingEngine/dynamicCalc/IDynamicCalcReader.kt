package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Reads rows of a dynamic calculation; the current key and value are valid after next() returned
 * true.
 */
interface IDynamicCalcReader : IIterator {
    val currentDimensionKey: IDimensionKeys

    val currentValue: Any?
}
