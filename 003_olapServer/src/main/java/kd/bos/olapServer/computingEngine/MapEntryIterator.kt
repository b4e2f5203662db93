/*
 * Adapts an iterator of key-to-ComputingResult entries into an IComputingResultIterator. It
 * exposes the current entry's key, measure value and main-cube row index.
 */
package kd.bos.olapServer.computingEngine

import java.util.AbstractMap
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class MapEntryIterator(private val source: Iterator<Map.Entry<IDimensionKeys, ComputingResult>>) : IComputingResultIterator {
    /**
     * Has a null key and value, so the properties must not be read until next() has returned true.
     */
    private var _current: Map.Entry<IDimensionKeys, ComputingResult> = AbstractMap.SimpleEntry<IDimensionKeys, ComputingResult>(null, null)

    override val targetKey: IDimensionKeys
        get() = _current.key

    override val targetValue: Any?
        get() = _current.value.measureValue

    override val mainCubeRowIndex: Long
        get() = _current.value.targetKeyIndexAtMainCube

    override fun next(): Boolean {
        if (source.hasNext()) {
            _current = source.next()
            return true
        }
        return false
    }
}
