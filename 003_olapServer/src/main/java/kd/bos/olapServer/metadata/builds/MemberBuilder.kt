/*
 * Holds a dimension member's definition as fields of an XObject: id, name, aliases, storage type,
 * an optional calculation expression and an optional aggregation shield rule name. Turning it into
 * a runtime member takes several steps. build creates an XMember from the plain fields.
 * buildOriginalExpression and buildAggShieldRule then attach the expression and the shield masker
 * to that same XMember, using the member and rule collections passed in. tempBuild instead makes a
 * TMember that receives null as its last argument. The constructor that takes a Member copies a
 * member's values back into the fields.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.UUID

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.AggShieldRuleCollection
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.IAliasedItem
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.TMember
import kd.bos.olapServer.metadata.xBuilds.XMember
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class MemberBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {


    /**
     * A name equal to Member.Null gets the fixed Member.Null_ID, while any other name gets a fresh
     * random UUID, so a second call for an ordinary name changes the id.
     */
    fun repairId(name:String
    ) {
        if (Member.Null == name) {
            id = Member.Null_ID;
        } else {
            id = UUID.randomUUID();
        }

    }
    /**
     * ID_FIELD is registered with Member.Null_ID as its default.
     */
    var id: UUID
        get() =  x.getValue(ID_FIELD) as UUID;
        set(value) {
            x.setValue(ID_FIELD,value)
        }

    override var name: String
        get() {
            return x.getValue(NAME_FIELD) as String
        }
        set(value) {
            x.setValue(NAME_FIELD,value)
        }

    @get:JsonIgnore
    @set:JsonIgnore
    override var aliases: Collection<String>
        get() {
            return IAliasedItem.Utils.splitAlias(alias)
        }
        set(value) {
            alias = IAliasedItem.Utils.joinAlias(value)
        }

    private var alias: String?
        get() {
            return x.getValueWithNull(ALIAS_FIELD) as String?
        }
        set(value) {
            x.setValue(ALIAS_FIELD,value)
        }

    var storageType: MemberStorageTypes
        get() {
            return MemberStorageTypes.valueOf(x.getValue(STORAGETYPE_FIELD) as String)
        }
        set(value) {
            x.setValue(STORAGETYPE_FIELD, value.name);
        }

    var calcExpression: LambdaBuilder?
        get() {
            // The expression lives in a nested XObject field; LambdaBuilder.select maps that
            // object to a builder when reading and maps a builder to the stored value when
            // writing.
            return  LambdaBuilder.select(x.getValueWithNull(CALCEXPRESSION_FIELD) as XObject?)
        }
        set(value) {
            x.setValue(CALCEXPRESSION_FIELD, LambdaBuilder.select(value))
        }

    var aggShieldRule: String?
        get() {
            return x.getValueWithNull(AGGSHIELDRULE_FIELD) as String?
        }
        set(value) {
            x.setValue(AGGSHIELDRULE_FIELD, value)
        }


    /**
     * The XMember is created without the calculation expression or the shield rule; those come
     * from the two methods below, which take this XMember.
     */
    fun build(position: Int, dimension: Dimension): XMember {
        return XMember(x.id, name, aliases,
                position, this.id, dimension, storageType);
    }

    fun buildOriginalExpression(runtimeMember: XMember, members: MemberCollection) {
        val currentCalcExpression = this.calcExpression
        if (currentCalcExpression != null) {
            // An expression of any builder type other than AggLambdaBuilder throws
            // RuntimeException, while a missing expression leaves the runtime member unchanged.
            val xAggLambda = currentCalcExpression as? AggLambdaBuilder
                    ?: throw RuntimeException("Only support AggLambda")
            runtimeMember.resetOriginalExpression(MultiDimensionAggUnit.create(runtimeMember.name,
                    xAggLambda, members));

        }
    }

    fun buildAggShieldRule(runtimeMember: XMember, aggShieldRules: AggShieldRuleCollection, dimensions: DimensionCollection) {
        val ruleName = this.aggShieldRule
        // Both null and "" map to AggShieldRule.All, and any other text is looked up by name in
        // aggShieldRules.
        val rule: AggShieldRule = when (ruleName) {
            null -> {
                AggShieldRule.All;
            }
            "" -> {
                AggShieldRule.All;
            }
            else -> {
                aggShieldRules[ruleName];
            }
        }
        // All is checked by identity: for it no masker is set, so the runtime member keeps
        // whatever masker it already had.
        if (rule !== AggShieldRule.All) {
            runtimeMember.resetAggShieldRuleMasker(rule.createAggShieldMemberRule(dimensions, runtimeMember));
        }

    }

    fun tempBuild(position: Int, dimension: Dimension): Member {
        return TMember(x.id, name, aliases,
                position, id, dimension, storageType, null);
    }

    override fun toString(): String {
        // The expression is appended only when present, giving for example "A:storageType=Stored".
        return "$name:storageType=$storageType" + (if (calcExpression == null) "" else ",calcExpression=$calcExpression");
    }

    @JsonCreator
    constructor() : this(XObject())

        @JsonIgnore
    constructor(name:String) : this(XObject()) {
        this.name = name;
        // The name is assigned first, and repairId then picks the id from that same name.
        this.repairId(name);
    }
    constructor(source: Member)
            : this() {
        XObject.loading(this.x,source.xId, {
            this.id = source.ID;
            this.name = source.name;
            this.aliases =source.aliases;
            this.storageType = source.storageType;
            // The expression is rebuilt from the member's original through LambdaBuilder.from, and
            // the rule name is null when the member has no masker or the masker has no source.
            this.calcExpression = LambdaBuilder.from(source.tryGetOriginal());
            this.aggShieldRule = source.aggShieldRuleMasker?.source?.name;
        });
    }
    companion object{
        /**
         * Field numbers 151 to 156 are the registration keys; storageType defaults to the name of
         * Stored.
         */
        val ID_FIELD: XField = XSystemFieldContainer.registerUUIDField( "id", 151, Member.Null_ID);
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("name", 152);
        val STORAGETYPE_FIELD: XField =  XSystemFieldContainer.registerNotNullStringField("storageType", 153, MemberStorageTypes.Stored.name);
        val CALCEXPRESSION_FIELD: XField = XSystemFieldContainer.registerXObjectField("calcExpression", 154);
        val AGGSHIELDRULE_FIELD: XField =  XSystemFieldContainer.registerStringField("aggShieldRule", 155);
        val ALIAS_FIELD :XField = XSystemFieldContainer.registerStringField("alias",156);
    }
}
