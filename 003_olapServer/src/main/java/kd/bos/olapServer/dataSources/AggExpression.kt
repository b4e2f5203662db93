package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggExpression @JsonCreator constructor(
        @JsonProperty("expressLeft") var ExpressLeft: String,
        @JsonProperty("expressRight") var ExpressRight: MutableList<AggPair>) : IExpressionItem {
    /**
     * Starts with an empty left side and no terms.
     */
    constructor() : this("", ArrayList())
    constructor(expressLeft: String) : this(expressLeft, ArrayList())

    fun add(member: String): AggExpression {
        this.ExpressRight.add(AggPair(member, "+"))

        return this
    }

    fun subtract(member: String): AggExpression {
        this.ExpressRight.add(AggPair(member, "-"))

        return this
    }

    fun multiply(member: String): AggExpression {
        this.ExpressRight.add(AggPair(member, "*"))

        return this
    }

    fun divide(member: String): AggExpression {
        this.ExpressRight.add(AggPair(member, "/"))
        return this
    }

    override fun toString(): String {
        // Example: "A = + B - C".
        return this.ExpressLeft + " = " + ExpressRight.joinToString(" "){it.aggOprt + ' ' + it.name}
    }

    /**
     * True when every term is + or -, and also when there are no terms.
     */
    fun canChangeToMultiAgg(): Boolean {
        return this.ExpressRight.all { it.aggOprt.length == 1 && (it.aggOprt[0] == '+' || it.aggOprt[0] == '-') }
    }
}
