/*
 * Describes a computing command over one main dimension and one main measure, with filters on that
 * dimension and a list of expression items. Jackson builds it through the four-argument creator.
 * The no-argument and two-argument constructors start with empty mutable lists, so addFilter and
 * addExpression can append to them and return this for chaining. The
 * includeDynamicMemberWhenNullFilter flag is kept nullable in a private JSON field and exposed as
 * a non-null Boolean that reads null as false.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 用于描述维筛选统计命令的类。
 *
 */
class ComputingCommandInfo
/**
 * 初始化 [ComputingCommandInfo] 的新实例。
 *
 */
@JsonCreator constructor(
        /**
         * 获取或设置主维度名称。
         */
        @JsonProperty("mainDimName") var mainDimName: String,
        /**
         * 获取或设置主度量名称。
         *
         */
        @JsonProperty("mainMeaName") var mainMeaName: String,
        /**
         * 获取或设置主维度的筛选条件列表。
         *
         */
        @JsonProperty("filter") var filter: MutableList<DimensionFilterItem>,
        /**
         * 获取或设置计算项列表。
         *
         */
        @JsonProperty("expressionItems") var expressionItems: MutableList<IExpressionItem> ) : CommandInfo() {

    // Starts with empty names and fresh empty lists, so the list fields are never null.
    constructor() : this("", "", mutableListOf<DimensionFilterItem>(), mutableListOf<IExpressionItem>()) {
    }
    /**
     * 初始化 [ComputingCommandInfo] 的新实例。
     *
     * @param mainDimName 主维度名称。
     * @param mainMeaName 主度量名称。
     */
    constructor(mainDimName: String, mainMeaName: String) : this(mainDimName, mainMeaName, mutableListOf<DimensionFilterItem>(), mutableListOf<IExpressionItem>()) {
    }


    /**
     * 用于判断当命令中主键维度的筛选器为空时是否包含动态的成员，默认为 false 。
     */
    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    /**
     * 向筛选条件列表添加筛选器。
     *
     * @param filterName 维名称。
     * @param filterValue 维成员值。
     * @return 计算命令的数据对象。
     */
    fun addFilter(filterName: String, vararg filterValue: String): ComputingCommandInfo {
        // Merging the values into the filter list is left to DimensionFilterItem.addFilter; the
        // vararg arrives here as an Array<String>.
        DimensionFilterItem.addFilter(this.filter, filterName, filterValue)
        return this
    }

    /**
     * 向计算项列表添加计算项。
     *
     * @param expression 计算项对象。
     * @return 计算命令的数据对象。
     */
    fun addExpression(expression: IExpressionItem): ComputingCommandInfo {
        expressionItems.add(expression)
        return this
    }

    /**
     * 获取或设置一个值，该值表示当命令主键维度的筛选器为空时是否包含动态的成员，默认为 false 。
     *
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(includeDynamicMemberWhenNullFilter) {
            // After any set the field is non-null, so a null value can only come from the default
            // or from JSON.
            this._includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter
        }
}
