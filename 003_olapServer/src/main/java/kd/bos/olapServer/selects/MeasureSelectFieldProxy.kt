/*
 * Measure field that forwards current to the wrapped real field and keeps the Measure it belongs
 * to.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Measure

internal class MeasureSelectFieldProxy(val dimension: Measure, realField: IMeasureSelectField) : SelectFieldProxy<IMeasureSelectField>(realField), IMeasureSelectField {
    override val current: Any?
        get() {
            return realField.current
        }
}
