/*
 * Extends the basic factor node with a target dimension key, a calc unit id and a main cube row
 * index. The shorter constructors fill in defaults for the missing arguments.
 */
package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.dataEntities.IDimensionKeys

class CalcUnitFactor : CalcUnitFactorBasicNode {
    constructor(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long, factorId: Int, value: Any?)
            : super(factorId, value) {
        this.targetKey = targetKey
        this.calcUnitId = calcUnitId
        this.mainCubeRowIndex = mainCubeRowIndex
    }

    /**
     * When no row index is given, it is stored as -1.
     */
    constructor(targetKey: IDimensionKeys, calcUnitId: Int, factorId: Int, value: Any?)
            : this(targetKey, calcUnitId, -1L, factorId, value)

    /**
     * Uses factor id 0 and a null value, the same as the fields of CalcUnitFactorBasicNode.Empty.
     */
    constructor(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long)
            : this(targetKey, calcUnitId, mainCubeRowIndex, 0, null)

    val targetKey: IDimensionKeys
    val calcUnitId: Int
    val mainCubeRowIndex: Long

    override fun toString(): String
        = "[targetKey=${targetKey},calcUnitId=${calcUnitId},mainCubeRowIndex=${mainCubeRowIndex},factorId=${factorId},value=${value}]"
}
