/*
 * Holds an editable, JSON-bindable model of a multidimensional cube on top of an XObject and turns
 * it into an immutable Cube. Dimension, measure, rule and property lists are lazy views over
 * XObjectList fields of that XObject, and name and partition read and write its fields directly.
 * build() reorders the dimensions so partition dimensions come last, builds dimensions, measures
 * and the partition, and then builds aggregation shield rules against the finished dimensions. The
 * secondary constructor goes the other way, filling a new XObject from an existing Cube.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.AggShieldRuleCollection
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer.metadata.ICubePartitionMetadata
import kd.bos.olapServer.metadata.MeasureCollection
import kd.bos.olapServer.metadata.PartitionMetadata
import kd.bos.olapServer.metadata.PropertyValueCollection
import kd.bos.olapServer.metadata.PropertyValueItem
import kd.bos.olapServer.metadata.xBuilds.XMember
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

/**
 * 多维模型【xBuild】[xObjectStorages.XObject]
 */
class CubeBuilder(@field:JsonIgnore val x: XObject) {

    /**
     * 维度列表【对象引用】
     */
    val dimensions by lazy { DimensionBuilderCollection(x.getValue(DIMENSIONS_FIELD) as XObjectList) }

    /**
     * 指标列表【对象引用】
     */
    val measures by lazy { MeasureBuilderCollection(x.getValue(MEASURES_FIELD) as XObjectList) }

    /**
     * 聚合屏蔽规则列表【对象引用】
     */
    val aggShieldRules by lazy { AggShieldRuleBuilderCollection(x.getValue(AGGSHIELDRULES_FIELD) as XObjectList) }

    /**
     * 名称
     */
    var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            // Writes straight into the backing XObject, so every view sharing x sees the new name,
            // including the Cube[...] labels built by getParentName.
            x.setValue(NAME_FIELD, value)
        }

    /**
     * 分区类型
     */
    var partition: PartitionBuilder?
        get() = PartitionBuilder.select(x.getValueWithNull(PARTITION_FIELD) as XObject?)
        set(value) {
            // Passes the value through PartitionBuilder.select before storing it, the same call
            // the getter uses when reading the stored XObject back.
            x.setValue(PARTITION_FIELD, PartitionBuilder.select(value))
        }

    /*************************************************
     * 聚合屏蔽规则 => *AggShieldRuleBuilderCollection
     */

    /**
     * 聚合屏蔽规则列表
     */
    class AggShieldRuleBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<AggShieldRuleBuilder>(items, { AggShieldRuleBuilder.select(it) }) {
        // Labels the collection with the owning cube's name, for example "Cube[sales]".
        override fun getParentName(): String? = "Cube[${getParentName(items)}]"
        fun from(source: AggShieldRuleCollection) {
            for (v in source) {
                // Rules for which AggShieldRuleBuilder.from returns null are skipped, so the
                // builder can hold fewer rules than the source.
                AggShieldRuleBuilder.from(v)?.let { add(it) }
            }
        }
    }

    /*************************************************
     * 属性集 => PropertyValueBuilderCollection
     */

    /**
     * 属性集 json jackson序列化处理
     */
    @JsonGetter("properties")
    private fun jsonGetProperties() = getPropertiesFromXObject()

    /**
     * Jackson binds the JSON "properties" map here, and the map is merged into the existing
     * XObject entries.
     */
    @JsonSetter("properties")
    private fun jsonSetProperties(properties: HashMap<String, String>?) = updateProperties(properties)

    /**
     * Returns null rather than an empty map when no properties exist, so serialization emits null
     * for an empty property set.
     */
    private fun getPropertiesFromXObject(): HashMap<String, String>? =
        (x.getValue(PROPERTIES_FIELD) as XObjectList)
            .run {
                if (isNotEmpty()) {
                    HashMap<String, String>().apply {
                        MetadataBuilderCollection(this@run) { PropertyValueBuilder(it) }
                            .forEach { this[it.name] = it.value }
                    }
                } else null
            }

    /**
     * Merges the incoming map into the stored list in place. Existing entries are kept or updated,
     * so their XObject identities are preserved.
     */
    private fun updateProperties(properties: HashMap<String, String>?) {
        (x.getValue(PROPERTIES_FIELD) as XObjectList)
            .apply {
                // A null map removes every stored property.
                properties ?: run { clear();return }
                val targetNameSet = hashSetOf<String>()
                // 移除源中已不存在的属性，并同步仍存在属性的值
                removeIf {
                    PropertyValueBuilder(it).run {
                        // Names seen here let the following loop add only keys that are not stored
                        // yet. Removed names are recorded too, but they are absent from the map
                        // anyway.
                        targetNameSet.add(name)
                        val sourceValue = properties[name]
                        if (sourceValue == null) {
                            true
                        } else {
                            // Assigns only when the value differs, so unchanged entries are not
                            // written.
                            if (sourceValue != value) value = sourceValue
                            false
                        }
                    }
                }
                for ((k, v) in properties) {
                    if (!targetNameSet.contains(k)) add(PropertyValueBuilder(k, v).x)
                }
            }
    }

    /**
     * 属性集
     */
    @get:JsonIgnore
    val properties by lazy { PropertyValueBuilderCollection(x.getValue(PROPERTIES_FIELD) as XObjectList) }

    /**
     * 构建Cube对象实体
     */
    fun build(): Cube {
        val cubeName = name

        // The copy is reordered by tryGetPartitionDimensions. Dimension positions come from this
        // list, not from the stored order.
        val dimensionBuilderList = dimensions.toMutableList()
        val partitionDimAry: Array<String>? = tryGetPartitionDimensions(dimensionBuilderList)
        // Each dimension's position is its index in the reordered list.
        val dims = Array<Dimension>(dimensions.size) { dimensionBuilderList[it].build(it) }.run { DimensionCollection(this, cubeName) }

        val measureArray = Array(measures.size) { measures[it].build(it) }
        val cubePartition: ICubePartitionMetadata =
            if (partitionDimAry == null || partitionDimAry.isEmpty()) EmptyCubePartitionMetadata
            else {
                // Partition dimensions occupy the last slots. With 4 dimensions and partition [B,
                // A], the order becomes [C, D, B, A], beginPos is 2, B is at 2 and A is at 3. The
                // require checks that layout.
                val partitionBeginPos = dims.count - partitionDimAry.size
                val partitionDims = Array(partitionDimAry.size) {
                    dims[partitionDimAry[it]]
                        .run {
                            require(this.position == partitionBeginPos + it)
                            this
                        }
                }
                // partition is non-null here, because a non-empty partition array comes only from
                // a DimensionPartitionBuilder.
                PartitionMetadata.create(partition!!.x.id, partitionDims)
            }

        val aggShieldRules = aggShieldRules
        // Rules are built after the dimensions because each rule receives the built
        // DimensionCollection.
        val aggShieldRuleCollection = Array(aggShieldRules.size) {
            aggShieldRules[it].build(dims)
        }.run { AggShieldRuleCollection(this, name) }
        for (i in 0 until dims.count) {
            val dimension = dims[i]
            require(dimension.position == i)
            // Builder members and built members are paired by index, which depends on build
            // keeping member order. The require checks each position.
            val ms = dimensionBuilderList[i].members
            val members = dimension.members
            for (memberPos in 0 until members.count) {
                val m = members[memberPos]; val mb = ms[memberPos]; require(m.position == memberPos)
                // The cast requires every built member to be an XMember. Each member builder
                // applies its rules to its built member.
                mb.buildAggShieldRule(m as XMember, aggShieldRuleCollection, dims)
            }
        }

        return Cube(
            x.id, cubeName,
            dims,
            MeasureCollection(measureArray, cubeName),
            properties.build(),
            cubePartition,
            aggShieldRuleCollection
        )
    }

    /**
     * 试图获取(并排序)分区字段数组
     */
    private fun tryGetPartitionDimensions(dimensions: MutableList<DimensionBuilder>): Array<String>? {
        // A partition of any other kind throws NotSupportedException, and a missing partition
        // means no partition dimensions.
        val dimensionSet: DimensionPartitionBuilder? =
            if (partition != null) (partition as? DimensionPartitionBuilder) ?: throw NotSupportedException()
            else null

        val partitionDimensions = dimensionSet?.dimensions
        if (partitionDimensions == null || partitionDimensions.isEmpty()) return null

        // Moves each named dimension to the end in list order, so the final tail matches the
        // partition order. A dimension that is already last stays in place.
        partitionDimensions.forEach { fieldName ->
            val index = dimensions.indexOfFirst { it.name == fieldName }
            // A partition name that matches no dimension fails with a runtime exception that
            // carries the cube name and the field name.
            if (index < 0) throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, name, fieldName)
            if (index < dimensions.size - 1) {
                val item = dimensions.removeAt(index)
                dimensions.add(item)
            }
        }
        return partitionDimensions
    }

    /*************************************************
     * 声明
     */

    /**
     * 维度列表
     */
    class DimensionBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<DimensionBuilder>(items, { DimensionBuilder(it) }) {
        // Uses the same Cube[name] label format as the other nested collections.
        override fun getParentName(): String? = "Cube[${getParentName(items)}]"
        fun from(source: DimensionCollection) {
            for (v in source) {
                add(DimensionBuilder(v))
            }
        }
    }

    /**
     * 指标列表
     */
    class MeasureBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<MeasureBuilder>(items, { MeasureBuilder(it) }) {
        override fun getParentName(): String? = "Cube[${getParentName(items)}]"
        fun from(source: MeasureCollection) {
            for (v in source) {
                add(MeasureBuilder(v))
            }
        }
    }

    /**
     * Forces the lazy dimension and measure views, for example "sales:dimensions[5],measures[2]".
     */
    override fun toString() = "$name:dimensions[${dimensions.size}],measures[${measures.size}]"

    /*************************************************
     * object from xBuild
     */

    constructor(source: Cube) : this() {
        // Fills the new root XObject inside XObject.loading, using the source cube's xId.
        XObject.loading(x, source.xId) {
            name = source.name
            dimensions.from(source.dimensions)
            measures.from(source.measures)
            partition = PartitionBuilder.from(source.partition)
            aggShieldRules.from(source.aggRules)
            properties.from(source.properties)
        }
    }

    /**
     * The no-argument constructor Jackson calls. It creates an unnamed-parent root XObject that
     * the JSON setters then fill.
     */
    @JsonCreator
    constructor() : this(XObject(null, RootName, -1))

    /*************************************************
     * 类型声明
     */

    class PropertyValueBuilderCollection(items: XObjectList) :
        XObjectViewList<PropertyValueBuilder>(items, { PropertyValueBuilder(it) }) {
        // Name lookup ignores case. A missing name yields an empty string instead of failing.
        operator fun get(name: String): String =
            getIndex(name).run { if (this < 0) "" else get(this).value }

        // An empty value means absent: setting "" on a missing name adds nothing, and setting ""
        // on an existing name removes it.
        operator fun set(name: String, value: String) {
            val index = getIndex(name)
            if (index < 0) {
                // Name validation applies only when adding a new name. Updating an existing entry
                // skips it.
                if (!PropertyBag.isPropertyName(name)) throw Res.getIllegalArgumentException(Res.PropertyBagException_1, name)
                if (value.isNotEmpty()) add(PropertyValueBuilder(name, value))
            } else {
                if (value.isEmpty()) items.remove(get(index).x) else get(index).value = value
            }
        }

        // Returns the index of the first case-insensitive match, or -1 if there is none.
        private fun getIndex(name: String) = indexOfFirst { it.name.equals(name, true) }

        fun from(source: PropertyValueCollection) {
            source.forEach { add(PropertyValueBuilder(it)) }
        }

        // Copies each entry's XObject id, name and value into immutable items.
        fun build(): PropertyValueCollection =
            map { PropertyValueItem(it.x.id, it.name, it.value) }.toList().run { PropertyValueCollection(this) }
    }

    companion object {
        const val RootName = "__root__"

        /**
         * Each field is registered once with XSystemFieldContainer under its name and a distinct
         * number, and the registered handles key every getValue and setValue on x.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1)

        val PARTITION_FIELD = XSystemFieldContainer.registerXObjectField("partition", 2)

        val AGGSHIELDRULES_FIELD = XSystemFieldContainer.registerXObjectListField("aggShieldRules", 3)

        val PROPERTIES_FIELD = XSystemFieldContainer.registerXObjectListField("properties", 4)

        val DIMENSIONS_FIELD = XSystemFieldContainer.registerXObjectListField("dimensions", 5)

        val MEASURES_FIELD = XSystemFieldContainer.registerXObjectListField("measures", 6)

        /**
         * Reads the name of the XObject that owns the list, meaning the cube itself, for the
         * nested collections' labels.
         */
        private fun getParentName(items: XObjectList) =
            items.owner.getValue(NAME_FIELD) as String

        val EmptyProperties = ImmutablePropertyBag()
    }
}
