/*
 * Maps between partition builders and their stored XObject form, tagging each stored object with a
 * type string in a system field. select(XObject) reads the tag and wraps the object in the
 * matching builder. select(PartitionBuilder) writes the tag onto the builder's own XObject and
 * returns it. from creates a builder from existing partition metadata.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer.metadata.ICubePartitionMetadata
import kd.bos.olapServer.metadata.PartitionMetadata
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

/**
 * The JSON subtype name is the same string the companion stores as the XObject tag, so both forms
 * identify the subtype the same way.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = DimensionPartitionBuilder::class, name = "dimensionPartition.v1"))
abstract class PartitionBuilder(@field:JsonIgnore val x: XObject) {

    companion object {
        val TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("type", 251)

        /**
         * Private to the companion, so only these select methods read or write the tag.
         */
        private var XObject.type: String
            get() = getValue(TYPE_FIELD) as String
            set(value) = setValue(TYPE_FIELD, value)

        fun select(xObj: XObject?): PartitionBuilder? {
            return when (xObj) {
                // A null object maps to null rather than to an error.
                null -> null
                else -> {
                    when (xObj.type) {
                        "dimensionPartition.v1" -> DimensionPartitionBuilder(xObj)
                        else -> throw Res.getNotSupportedException(Res.CommonException_10, "${Version.currentVersion}")
                    }
                }
            }
        }

        fun select(builder: PartitionBuilder?): XObject? {
            return when (builder) {
                null -> null
                is DimensionPartitionBuilder -> builder.x.apply {
                    type = "dimensionPartition.v1"
                }
                else -> throw NotSupportedException()
            }
        }

        fun from(source: ICubePartitionMetadata): PartitionBuilder? {
            return when (source) {
                is EmptyCubePartitionMetadata -> null
                is PartitionMetadata -> DimensionPartitionBuilder(source)
                else -> throw NotSupportedException()
            }
        }
    }
}
