/*
 * Base for builders that wrap an XObject describing a lambda, with the subtype held in a not-null
 * "type" field of that same object. The companion converts both ways. Going from an XObject, it
 * reads the type and wraps the object in an AggLambdaBuilder for "aggLambda". Going from a
 * builder, it writes the type name into the builder's XObject and returns that object. Jackson
 * uses the same "type" property and subtype name for JSON. Each converter returns null for null
 * input.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = AggLambdaBuilder::class, name = "aggLambda"))
abstract class LambdaBuilder(@field:JsonIgnore val x: XObject)
{
    companion object
    {
        val TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("type", 201)

        private fun getType(receiver: XObject): String {
            return receiver.getValue(TYPE_FIELD) as String
        }

        private fun setType(receiver: XObject, type: String): Unit {
            receiver.setValue(TYPE_FIELD, type)
        }

        fun select(xObj: XObject?): LambdaBuilder? {
            if (xObj == null) return null
            // The cast assumes the stored value is a String, as the not-null string field
            // requires.
            val type = getType(xObj)
            when (type) {
                "aggLambda" -> return AggLambdaBuilder(xObj)
            }
            // Reached for any type other than "aggLambda"; the exception carries the current
            // version string.
            throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
        }

        fun select(builder: LambdaBuilder?): XObject? {
            if (builder == null) return null
            if (builder is AggLambdaBuilder) {
                // The type name is written before the object is returned, so select(XObject) can
                // later map it back to the same builder class.
                setType(builder.x, "aggLambda")
            } else {
                throw NotSupportedException()
            }
            return builder.x
        }

        fun from(source: MultiDimensionAggUnit?): LambdaBuilder? {
            if (source == null) return null
            // Every aggregation unit becomes an AggLambdaBuilder; no other subtype is built here.
            return AggLambdaBuilder(source)
        }
    }
}
