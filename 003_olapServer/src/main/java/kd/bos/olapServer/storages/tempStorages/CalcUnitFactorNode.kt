/*
 * Adds an immutable integer next field to a factor node.
 */
package kd.bos.olapServer.storages.tempStorages

class CalcUnitFactorNode : CalcUnitFactorBasicNode {
    constructor(next: Int, factorId: Int, value: Any?) : super(factorId, value) {
        this.next = next
    }

    /**
     * Sets next to 0; Empty uses the same defaults with factor id 0.
     */
    constructor(factorId: Int, value: Any?) : this(0,factorId,value){

    }

    val next: Int

    companion object {
        val Empty = CalcUnitFactorNode(0, 0, null)
    }

    override fun toString(): String
        = "[next=${next},factorId=${factorId},value=${value}]"
}
