/*
 * Column holding the current row index as a Long, boxed when read through currentValue.
 */
package kd.bos.olapServer.selects

interface IRowIndexSelectField : ISelectField {
    val current: Long
    override val currentValue: Any?
        get() = current
}
