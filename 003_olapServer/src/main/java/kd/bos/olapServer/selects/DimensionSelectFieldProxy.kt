/*
 * Wraps another dimension select field and forwards dimension, current and outMembers to it;
 * outMembers throws unless the wrapped field also implements IDimensionSelectFieldV1.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DimensionSelectFieldProxy : SelectFieldProxy<IDimensionSelectField>, IDimensionSelectField, IDimensionSelectFieldV1 {
    constructor(realField: IDimensionSelectField) : super(realField) {}

    override val dimension: Dimension
        get() = realField.dimension

    override val current: Int
        get() = realField.current

    override val outMembers: Array<Member>
        get() = (realField as IDimensionSelectFieldV1).outMembers

}
