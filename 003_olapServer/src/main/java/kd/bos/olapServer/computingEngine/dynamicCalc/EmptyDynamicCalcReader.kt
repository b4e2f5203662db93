/*
 * Reader that yields no rows: next returns false at once, currentValue is null, and reading
 * currentDimensionKey throws NotSupportedException.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal object EmptyDynamicCalcReader : IDynamicCalcReader {

    override fun next() = false

    override val currentDimensionKey: IDimensionKeys get() = throw NotSupportedException()

    override val currentValue: Any? get() = null
}
