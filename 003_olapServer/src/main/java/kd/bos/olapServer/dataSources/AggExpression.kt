/*
 * Holds one aggregation formula: a left-hand name and an ordered right side of AggPair entries,
 * each pairing a member name with an operator symbol. The right side is built by chaining add,
 * subtract, multiply and divide.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggExpression @JsonCreator constructor(
        @JsonProperty("expressLeft") var expressLeft: String,
        @JsonProperty("expressRight") var expressRight: MutableList<AggPair>) : IExpressionItem {
    constructor() : this("", ArrayList())
    constructor(expressLeft: String) : this(expressLeft, ArrayList())

    fun add(member: String): AggExpression {
        this.expressRight.add(AggPair(member, "+"))

        return this
    }

    fun subtract(member: String): AggExpression {
        this.expressRight.add(AggPair(member, "-"))

        return this
    }

    fun multiply(member: String): AggExpression {
        this.expressRight.add(AggPair(member, "*"))

        return this
    }

    fun divide(member: String): AggExpression {
        this.expressRight.add(AggPair(member, "/"))
        return this
    }

    override fun toString(): String {
        // Each pair prints its operator and then its name, e.g. "A = + B - C".
        return this.expressLeft + " = " + expressRight.joinToString(" "){it.aggOprt + ' ' + it.name}
    }

    /**
     * True only when every operator is + or -; an empty right side also gives true.
     */
    fun canChangeToMultiAgg(): Boolean {
        return this.expressRight.all { it.aggOprt.length == 1 && (it.aggOprt[0] == '+' || it.aggOprt[0] == '-') }
    }
}
