/*
 * Gives a measure definition a mutable, JSON-mappable form over an XObject, where each property
 * reads or writes one registered field of that object. build turns the current field values into a
 * Measure at a given position. Before doing so, it may write a default dataFormat back into the
 * object. The constructor that takes a Measure does the reverse: inside XObject.loading with the
 * source's xId, it assigns every property from the source.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.IAliasedItem
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

class MeasureBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {


    override var name : String
        get() {
            // NAME_FIELD is registered as a not-null string, so the value is cast directly with no
            // null check.
            return x.getValue(NAME_FIELD) as String
        }
        set(value) {
            x.setValue(NAME_FIELD,value)
        }

    @get:JsonIgnore
    @set:JsonIgnore
    override var aliases : Collection<String>
        get() {
            // Aliases are kept as one string in the private alias field: writing joins the
            // collection with joinAlias, and reading splits that string again with splitAlias.
            return IAliasedItem.Utils.splitAlias(alias)
        }
        set(value) {
            alias = IAliasedItem.Utils.joinAlias(value)
        }

    private var alias : String?
        get() {
            return x.getValueWithNull(ALIAS_FIELD) as String?
        }
        set(value) {
            x.setValue(ALIAS_FIELD,value)
        }

    var dataType : OlapDataTypes
        get() {
            // valueOf throws IllegalArgumentException if the stored text is not the name of an
            // OlapDataTypes constant; the field's registered default is the name of `object`.
            return OlapDataTypes.valueOf(x.getValue(DATATYPE_FIELD) as String)
        }
        set(value) {
            x.setValue(DATATYPE_FIELD, value.name)
        }

    var allowNull : Boolean
        get() {
            val tAllowNull = x.getValue(ALLOWNULL_FIELD) as Boolean
            // The reported value is true for any object-typed or list measure, whatever was
            // stored, so setting false on such a measure still reads back true.
            return tAllowNull || dataType ==  OlapDataTypes.`object`|| isList
        }
        set(value) {
            x.setValue(ALLOWNULL_FIELD,value)
        }


    @get:JsonProperty("isList")
    @set:JsonProperty("isList")
    var isList : Boolean
        get() {
            return  x.getValue(ISLIST_FIELD) as Boolean
        }
        set(value) {
            x.setValue(ISLIST_FIELD,value)
        }

    var dataFormat : String
        get() {
            return x.getValue(DATAFORMAT_FIELD) as String
        }
        set(value) {
            x.setValue(DATAFORMAT_FIELD,value)
        }


    fun build (position : Int) : Measure {
        // Fill in a default data format from the data type
        if( dataFormat =="") {
            dataFormat = when(dataType) {
                OlapDataTypes.`object`-> {
                    FileFormatChecker.MeasureFormat_Object
                }
                kd.bos.olapServer.metadata.OlapDataTypes.decimal -> {
                    FileFormatChecker.MeasureFormat_Decimal
                }
                else -> {
                    throw Res.getNotSupportedException(Res.CommonException_8, dataType)
                }
            }
        }
        // The XObject's id becomes the Measure's identity, and the caller's position is passed
        // through unchanged.
        return Measure(x.id,name, aliases,
                position, allowNull, dataType, isList , dataFormat)
    }

    override fun toString(): String {
        return "$name:dataType=$dataType";
    }

    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(name : String) : this() {
        this.name = name
    }

    @JsonIgnore
    constructor(source: Measure) : this() {
        // The property setters run as the block given to XObject.loading, together with the
        // source's xId.
        XObject.loading(this.x,source.xId, {
            this.name = source.name
            this.aliases = source.aliases
            this.dataType = source.dataType
            this.allowNull = source.allowNull
            this.isList = source.isList
            this.dataFormat = source.dataFormat
        })
    }
    companion object{
        /**
         * Field numbers 101 to 106 are the keys these fields are registered under in
         * XSystemFieldContainer; dataType defaults to the name of `object`.
         */
        val  NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("name", 101)
        val DATATYPE_FIELD : XField = XSystemFieldContainer.registerNotNullStringField("dataType", 102, OlapDataTypes.`object`.name)
        val ALLOWNULL_FIELD : XField = XSystemFieldContainer.registerBooleanField("allowNull", 103)
        val ISLIST_FIELD : XField = XSystemFieldContainer.registerBooleanField("isList", 104)
        val DATAFORMAT_FIELD : XField = XSystemFieldContainer.registerNotNullStringField("dataFormat",105)
        val ALIAS_FIELD : XField = XSystemFieldContainer.registerStringField("alias",106);
    }
}
