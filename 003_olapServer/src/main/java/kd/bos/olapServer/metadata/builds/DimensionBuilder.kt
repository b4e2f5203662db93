/*
 * Presents a dimension definition as a mutable builder whose properties all live in registered
 * system fields of one XObject, so reads and writes go straight to that object. A builder can
 * start empty, start with just a name, or be copied from an existing Dimension inside
 * XObject.loading. Members sit in a nested collection that wraps the object's member list. build
 * first fills in blank formats through repairProperties and then creates an XDimension, while
 * tempBuild hands the member builders to a TDimension. Setting allowNull keeps Member.Null in the
 * member list in step with the flag.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.IAliasedItem
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.TDimension
import kd.bos.olapServer.metadata.xBuilds.XDimension
import kd.bos.olapServer.metadata.xBuilds.XMember
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

@Suppress("UNCHECKED_CAST")
class DimensionBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {
    class MemberBuilderCollection : MetadataBuilderCollection<MemberBuilder> {
        constructor(items: XObjectList)
        : super(items, {MemberBuilder(it)})
        override fun getParentName(): String? {
            // Labels the collection by its owning dimension's name field, so a dimension named
            // Account yields "Dimension[Account]".
            return "Dimension[${items.owner.getValue(NAME_FIELD) as String}]"
        }
        override fun onAdding(name: String, newItem: MemberBuilder) {
            // Each new member has repairId called with its key name before it is stored.
            newItem.repairId(name)
        }
        fun from(source: MemberCollection) {
            for(member in source){
                add(MemberBuilder(member))
            }
        }
    }

    /**
     * The wrapper is created once, on first access; the member list itself is stored in the
     * XObject field.
     */
    val members: MemberBuilderCollection by lazy {
        MemberBuilderCollection(x.getValue(MEMBERS_FIELD) as XObjectList)
    }


    override var name:String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {x.setValue(NAME_FIELD, value)}

    @get:JsonIgnore @set:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        set(value) { alias = IAliasedItem.Utils.joinAlias(value) }

    /**
     * All aliases are stored together in one nullable string, which the aliases property splits on
     * read and joins on write.
     */
    private var alias :String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) {x.setValue(ALIAS_FIELD, value)}

    var allowNull: Boolean
        get() = x.getValue(ALLOWNULL_FIELD) as Boolean
        set(value) {x.setValue(ALLOWNULL_FIELD, value); repairAllowNull();}


    var defaultMemberName:String
        get() = x.getValue(DEFAULTMEMBERNAME_FIELD) as String
        set(value) {x.setValue(DEFAULTMEMBERNAME_FIELD, value)}

    var continuousData: Boolean get() = x.getValue(CONTINUOUSDATA_FIELD) as Boolean
        set(value) = x.setValue(CONTINUOUSDATA_FIELD, value)
    var dataFormat: String get() = x.getValue(DATAFORMAT_FIELD) as String
        set(value) = x.setValue(DATAFORMAT_FIELD, value)
    var indexFormat: String get() = x.getValue(INDEXFORMAT_FIELD) as String
        set(value) = x.setValue(INDEXFORMAT_FIELD, value)

    fun build(position:Int):XDimension{
        repairProperties()
        // members.size is passed as the member count, and the lambda that follows receives the new
        // dimension to build the members against.
        return XDimension(x.id,name, aliases, allowNull, continuousData, dataFormat, indexFormat, defaultMemberName, position, members.size){
            dimension ->
            val iterator = members.iterator()
            // Members are built in iteration order, and the array index becomes each member's
            // position.
            val memberArray = Array<Member>(members.size){
                iterator.next().build(it, dimension)
            }
            MemberCollection(memberArray, dimension).also { collection ->
                (0 until collection.count).forEach {
                    // If a built member's position differs from its index, require throws
                    // IllegalArgumentException.
                    require(it == memberArray[it].position)
                    // Original expressions are built only after the whole collection exists, so
                    // each one can look up any member of it.
                    members[it].buildOriginalExpression(memberArray[it] as XMember, collection)
                }
            }
        }
    }

    fun tempBuild(position: Int):Dimension{
        repairProperties()
        return TDimension(x.id, name, aliases, allowNull, continuousData, dataFormat, indexFormat, defaultMemberName, position, members)
    }
    internal fun repairProperties(){
        // A blank dataFormat defaults to RK2 when continuousData is true and to DK when it is
        // false; a non-blank value is kept.
        if(dataFormat == ""){ dataFormat = if (continuousData) FileFormatChecker.DimensionDataFormat_RK2 else FileFormatChecker.DimensionDataFormat_DK }
        if(indexFormat == ""){ indexFormat = FileFormatChecker.Current_DimensionIndexFormat }
    }

    override fun toString(): String {
        return "${name}:members[${members.size}],continuousData=${continuousData}"
    }

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 51)
        val MEMBERS_FIELD = XSystemFieldContainer.registerXObjectListField("members", 52)
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull", 53)
        val CONTINUOUSDATA_FIELD = XSystemFieldContainer.registerBooleanField("continuousData",54 )
        val DEFAULTMEMBERNAME_FIELD = XSystemFieldContainer.registerNotNullStringField("defaultMemberName",55 )
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("dataFormat", 56)
        val INDEXFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("indexFormat", 57)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 58)
    }
    @JsonIgnore
    constructor(name:String):this(XObject()){
        this.name = name
    }
    @JsonCreator
    constructor():this(XObject())
    constructor(source:Dimension):this(){
        XObject.loading(x, source.xId){
            name = source.name
            aliases = source.aliases
            // Writes the field directly instead of using the setter, so repairAllowNull does not
            // change members before the source's members are copied.
            x.setValue(ALLOWNULL_FIELD, source.allowNull)
            members.from(source.members)
            // The field does not allow null, so a dimension with no default member is stored as an
            // empty string.
            defaultMemberName = source.defaultMember?.name ?: ""
            continuousData = source.continuousData
            dataFormat = source.dataFormat
            indexFormat = source.indexFormat
        }
    }

    private fun repairAllowNull(){
        if(allowNull) {
            // The contains check keeps a second Member.Null from being added when the flag is set
            // to true again.
            if (!members.contains(Member.Null))
                members.add(Member.Null)
        }
        else{
            members.remove(Member.Null)
        }
    }
}
