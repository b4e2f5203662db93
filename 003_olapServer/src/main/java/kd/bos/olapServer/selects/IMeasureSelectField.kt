/*
 * Measure column whose current value may be of any type or null; currentValue returns it
 * unchanged.
 */
package kd.bos.olapServer.selects

interface IMeasureSelectField : ISelectField {
    val current: Any?
    override val currentValue: Any?
        get() = current
}
