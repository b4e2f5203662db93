/*
 * Accumulates aggregation factors in order, each tagged PLUS or SUBTRACT. Both methods return the
 * same instance so calls can be chained, and Jackson rebuilds the object from a factors array.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.dataSources.AggFactorMetadataItem

class AggLambda
		@JsonCreator
constructor(
		@param:JsonProperty("factors")var factors:MutableList<AggFactorMetadataItem>
) : ILambda {

	constructor():this(ArrayList())

	// Without an explicit id, one is made from the current count: with two factors already
	// present, the next one added by either method gets f2.
	fun plus(factorName: String, id: String?= null):AggLambda{
		this.factors.add(AggFactorMetadataItem(id
				?: StringBuilder(3).append('f').append(this.factors.size).toString(),
				factorName, AggOperators.PLUS))
		return this
	}

	fun subtract(factorName: String,id:String?= null):AggLambda{
		this.factors.add(AggFactorMetadataItem(id
				?: StringBuilder(3).append('f').append(this.factors.size).toString(),
				factorName, AggOperators.SUBTRACT))
		return this
	}
}
