/*
 * Pairs a factor with a computing unit and a sequence number. Equality and hashing use only the
 * factor id and the sequence, so two entries with different units still collide as map or set
 * keys.
 */
package kd.bos.olapServer.computingEngine

class FactorUnit(val factor: Factor, val unit: IComputingUnit, val unitSequence: Int) {
    fun equals(other: FactorUnit): Boolean {
        return factor.id == other.factor.id && unitSequence == other.unitSequence
    }

    override fun equals(other: Any?): Boolean {
        return other is FactorUnit && equals(other)
    }

    /**
     * For factor id 4 and sequence 2 this gives 31 * (31 * 1 + 4) + 2 = 1087.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + factor.id
        result = prime * result + unitSequence
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append('[')
        builder.append(unitSequence)
        builder.append(']')
        builder.append(unit)
        builder.append(':')
        builder.append(factor.id)
        builder.append("")
        builder.append(factor.data)
        return builder.toString()
    }
}
