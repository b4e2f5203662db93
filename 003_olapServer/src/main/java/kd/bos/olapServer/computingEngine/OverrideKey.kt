/*
 * Views a base dimension key with some dimensions replaced by override members.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 * Describe the regional key of this division
 */
class OverrideKey(
    cube: Cube,
    private val baseKey: IDimensionKeys,
    private val data: OverrideData
) : DimensionKeysBase(cube) {

    override operator fun get(dimensionIndex: Int): Int {
        val index = data[dimensionIndex]
        // Any negative result, whether -1 or -2, falls back to the base key's member.
        return if (index < 0)
            baseKey[dimensionIndex]
        else
            index
    }
}
