/*
 * Mutable, JSON-serializable view over an XObject that describes one aggregation factor: an id, a
 * factor name and an operator, each stored as a registered system field. It can be filled from a
 * runtime AggFactor or from an AggFactorMetadataItem, and build turns it back into an
 * AggFactorMetadataItem.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class AggFactorMetadataItemBuilder : IXObjectView, INamedBuilder{

	/**
	 * Backing store for every property, kept out of JSON so that only the accessor properties are
	 * serialized.
	 */
	@JsonIgnore
	override val x: XObject;

	@JsonCreator
	constructor():this(XObject());
	constructor(source: XObject) {
		this.x = source
	}

	constructor(source:AggFactor):this(XObject()){
		XObject.loading(this.x, source.xId) {
			this.id = source.id
			// The builder takes the name of the wrapped factor, not a name of the AggFactor
			// itself.
			this.name = source.factor.name
			this.aggOperator = source.operator
		}
	}

	var id : String?
		get() = x.getValueWithNull(ID_FIELD) as String?
		set(value) { x.setValue(ID_FIELD, value) }
	override var name:String
		get() = x.getValue(NAME_FIELD) as String
		set(value) { x.setValue(NAME_FIELD, value) }
	/**
	 * JSON output always carries the tag aggFactor.v1, and the setter discards any incoming tag so
	 * that deserialization accepts it.
	 */
	@JsonGetter private fun getType() : String = "aggFactor.v1"
	@JsonSetter private fun setType(value : String?) : Unit{}

	/**
	 * Stored as the enum constant's name and parsed back with valueOf, which throws for any string
	 * that is not an AggOperators name.
	 */
	var aggOperator:AggOperators
		get() = AggOperators.valueOf(x.getValue(AGGOPERATOR_FIELD) as String)
		set(value) { x.setValue(AGGOPERATOR_FIELD, value.name) }


	fun build(): AggFactorMetadataItem{
		return AggFactorMetadataItem(id, name, aggOperator);
	}

	override fun toString():String{
		return "[$name:$id]$aggOperator"
	}

	companion object{
		val ID_FIELD=XSystemFieldContainer.registerStringField("id",501);
		val NAME_FIELD=XSystemFieldContainer.registerNotNullStringField("name",502)
		/**
		 * Field numbers 501 to 503 are given at registration; id may be null, name may not, and
		 * the operator field defaults to PLUS.
		 */
		val AGGOPERATOR_FIELD=XSystemFieldContainer.registerNotNullStringField("aggOperators",503,
			AggOperators.PLUS.name)
		fun from(item:AggFactorMetadataItem):AggFactorMetadataItemBuilder{
			val  builder= AggFactorMetadataItemBuilder();
			builder.id=item.id;
			builder.name=item.name
			builder.setType("aggFactor.v1")
			builder.aggOperator=item.aggOperator
			return builder;
		}
	}
}
