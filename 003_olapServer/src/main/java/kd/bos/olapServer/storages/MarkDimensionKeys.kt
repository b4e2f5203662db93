/*
 * Dimension keys that answer every lookup from the replaceable baseKeys, so one wrapper bound to a
 * cube can be pointed at other keys.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class MarkDimensionKeys : DimensionKeysBase
{
    override operator fun get(dimensionIndex: Int): Int {
        return baseKeys[dimensionIndex]
    }
    var baseKeys : IDimensionKeys

    constructor(cube : Cube, baseKeys : IDimensionKeys) : super(cube)
    {
        this.baseKeys = baseKeys
    }
}
