/*
 * Adapts two iterators to IDynamicCalcReader; next advances only itr while key and value come from
 * itr2.current, so both must move in step.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

class StoredReader(private val itr: IIterator, private val itr2: IReferenceIterator<Map.Entry<IDimensionKeys, Any?>>) : IDynamicCalcReader {
    override fun next(): Boolean {
        return itr.next()
    }

    override val currentDimensionKey: IDimensionKeys get() = itr2.current.key

    override val currentValue: Any? get() = itr2.current.value
}
