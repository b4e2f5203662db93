/*
 * Serves as the base for aggregation shield rule builders, kept in an XObject with a name field
 * and a type tag. The tag is written by select(builder) when a subclass is created and read back
 * by select(xObj) to pick the matching subclass; the same two tag strings name the JSON subtypes.
 * from converts a built AggShieldRule back into its builder.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

/**
 * JSON reads and writes the subclass under a property named type, using the names listed below.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = AggShieldRuleBlackListBuilder::class, name = "blackList.v1"),
        JsonSubTypes.Type(value = AggShieldRuleDataPartitionBuilder::class, name = "dataPartition.v1")
)
abstract class AggShieldRuleBuilder(@JsonIgnore override val x: XObject):IXObjectView,INamedBuilder {

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {x.setValue(NAME_FIELD, value)}

    abstract fun build(dimensions:DimensionCollection):AggShieldRule

    companion object {
        /**
         * Both fields are not-null strings, registered under the numbers 350 and 351.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 350)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type" , 351)

        private fun getType(xObj: XObject) = xObj.getValue(TYPE_FIELD) as String
        private fun setType(xObj: XObject,value:String?) = xObj.setValue(TYPE_FIELD, value)
        fun select(xObj: XObject): AggShieldRuleBuilder {
            // Any other tag throws a not-supported exception carrying the current version.
            return when (getType(xObj)) {
                "blackList.v1" -> AggShieldRuleBlackListBuilder(xObj)
                "dataPartition.v1" -> AggShieldRuleDataPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.CommonException_10 ,Version.currentVersion.toString())
            }
        }
        fun select(builder: AggShieldRuleBuilder): XObject {
            // AggShieldRuleBlackListBuilder's constructors call this, so the tag is set before the
            // object is stored or read back through select(xObj).
            when (builder) {
                is AggShieldRuleBlackListBuilder -> setType(builder.x, "blackList.v1" )
                is AggShieldRuleDataPartitionBuilder -> setType(builder.x, "dataPartition.v1")
                else -> throw NotSupportedException()
            }
            return builder.x
        }



        @Suppress("DuplicatedCode")
        fun from(source: AggShieldRule): AggShieldRuleBuilder?{
            // Rules of other types return null only when their xId is negative; otherwise they
            // throw.
            return when (source) {
                is BlackList -> AggShieldRuleBlackListBuilder(source)
                is GroupAndMultiRule -> AggShieldRuleDataPartitionBuilder(source)
                else -> if(source.xId < 0) null else throw NotSupportedException()
            }
        }
    }
}
