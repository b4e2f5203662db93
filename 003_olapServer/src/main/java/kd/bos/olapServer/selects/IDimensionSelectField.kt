/*
 * Dimension column whose current value is a member id, boxed when read through currentValue.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension

interface IDimensionSelectField : ISelectField {
    val dimension: Dimension
    val current: Int
    override val currentValue: Any?
        get() = current
}
