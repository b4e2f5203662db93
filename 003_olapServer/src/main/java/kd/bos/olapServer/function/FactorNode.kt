/*
 * A tree node for the factor JSON. addChildren creates the child list on first use, so a leaf
 * keeps factors null, and it returns the node for chaining.
 */
package kd.bos.olapServer.function

/**
 * 因子节点
 */
class FactorNode(
    val name: String,
    val operator: String? = null,
    var storageType: String? = null,
    var factors: ArrayList<FactorNode>? = null,
    val aggShieldRule: String? = null
) {
    fun addChildren(child: FactorNode): FactorNode {
        val fs = factors ?: ArrayList<FactorNode>().also { factors = it }
        fs.add(child)

        return this
    }
}
