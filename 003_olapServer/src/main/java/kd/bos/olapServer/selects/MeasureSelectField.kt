/*
 * Measure column backed by a value list. Each read indexes the list at the iterator's current row,
 * so the value follows the iterator as it advances.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.query.IRowIndexIterator

class MeasureSelectField(private val measureName: String, private val list: IImmutableList<*>, private val rowIndexItr: IRowIndexIterator) : IMeasureSelectField {
    override val name: String
        get() = measureName

    override val current: Any?
        get() = list[rowIndexItr.current]
}
