/*
 * Select field whose value is the current position of its row index iterator; the shared empty
 * instance wraps the empty iterator.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.IRowIndexIterator

class RowIndexSelectField (private val rowIndexIterator: IRowIndexIterator):ISelectField{
    companion object{
        const val fieldName = "__rowIndex__"
        val emptyRowIndexSelectField = RowIndexSelectField(IRowIndexIterator.Empty)
    }
    override val name: String
        get() = fieldName

    val current:Int
        get()= rowIndexIterator.current

    override val currentValue: Any?
        get() = current
}
