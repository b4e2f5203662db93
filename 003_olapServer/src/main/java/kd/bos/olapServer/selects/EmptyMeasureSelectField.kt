/*
 * Measure column with no rows: only its name can be read, and reading its current value throws
 * NotSupportedException.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException

class EmptyMeasureSelectField(private val measureName: String) : IMeasureSelectField {
    override val current: Any?
        get() {
            throw NotSupportedException()
        }
    override val name: String
        get() = measureName
}
