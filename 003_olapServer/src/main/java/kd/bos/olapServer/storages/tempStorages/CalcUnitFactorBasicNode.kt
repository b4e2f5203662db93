/*
 * An immutable pair of factor id and value that the other factor node types extend.
 */
package kd.bos.olapServer.storages.tempStorages

open class CalcUnitFactorBasicNode constructor(factorId: Int, value: Any?) {
    val factorId: Int
    val value: Any?

    init {
        this.factorId = factorId
        this.value = value
    }

    companion object {
        /**
         * A shared instance with id 0 and a null value.
         */
        val Empty = CalcUnitFactorBasicNode(0, null)
    }

    override fun toString(): String = "[factorId=${factorId},value=${value}]"
}
