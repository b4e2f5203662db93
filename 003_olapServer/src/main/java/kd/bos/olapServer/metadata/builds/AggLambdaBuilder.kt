/*
 * Builds an AggLambda from a list of aggregation factor builders kept in an XObject's factors list
 * field. Factors are appended fluently through plus and subtract, or copied from an existing
 * MultiDimensionAggUnit, and build turns each factor builder into its built form in list order.
 * The JSON constructor and the copy constructor both start from a fresh XObject and call select
 * before touching factors.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class AggLambdaBuilder(x: XObject) : LambdaBuilder(x){


    /**
     * Created on first access from the XObjectList held in FACTORS_FIELD, so select has run in
     * every constructor before the list is read.
     */
    val factors by lazy { AggFactorMetadataItemBuilderCollection(x.getValue(FACTORS_FIELD) as XObjectList)}

    fun build(): AggLambda {
        return AggLambda(MutableList(factors.size) { factors[it].build() })
    }


    fun plus(factorName: String, id: String?=null): AggLambdaBuilder {
        val builder = AggFactorMetadataItemBuilder()
        builder.name = factorName
        // Without an id the new factor gets "f" plus the current count, so the third factor added
        // to an empty builder gets f2.
        builder.id = id ?: ("f" + factors.size)
        builder.aggOperator = AggOperators.PLUS
        this.factors.add(builder)
        return this
    }
    fun subtract(factorName: String, id: String?=null): AggLambdaBuilder {
        val builder = AggFactorMetadataItemBuilder()
        builder.name = factorName
        builder.id = id ?: ("f" + factors.size)
        builder.aggOperator = AggOperators.SUBTRACT
        this.factors.add(builder)
        return this
    }

    override fun toString(): String {
        return factors.joinToString(transform = { "${it.aggOperator}${it.name} " })
    }

    @JsonCreator
    constructor() :this(XObject()) {
        select(this)
    }

    constructor(source: MultiDimensionAggUnit) :this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            // Appends one factor builder per source factor, keeping the source order.
            factors.from(source.factors)
        }
    }

    class AggFactorMetadataItemBuilderCollection (items: XObjectList)
        : MetadataBuilderCollection<AggFactorMetadataItemBuilder>(items, {AggFactorMetadataItemBuilder(it)}) {

        fun from(source: List<AggFactor>) {
            for (factor in source) {
                this.add(AggFactorMetadataItemBuilder(factor))
            }
        }
    }





    companion object {
        val FACTORS_FIELD = XSystemFieldContainer.registerXObjectListField("factors" , 451)
    }


}
