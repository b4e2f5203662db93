/*
 * Describes a function's signature: its scope flags, its parameter items and its result items. The
 * add methods append to those lists and return this, so a description can be built in one chained
 * expression. Jackson writes the private result list under "result".
 */
package kd.bos.olapServer.function

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter

/**
 * 函数信息
 */
class FunctionInfo(
    var name: String,
    var description: String,
    var supportOlapLevel: Boolean = false,
    var supportCubeLevel: Boolean = true,
    val parameters: ArrayList<ParameterItem> = ArrayList(),
    @field:JsonProperty("result")
    private var _result: ArrayList<ResultItem>? = null
) {
    /**
     * The no-argument constructor lets Jackson create an instance with empty name and description
     * and the default flags.
     */
    @JsonCreator
    constructor():this("","")

    fun addParameter(parameter: ParameterItem): FunctionInfo {
        parameters.add(parameter)
        return this
    }

    /**
     * Created on first read and stored in _result. It is ignored by Jackson so that "result" is
     * not written twice.
     */
    @get:JsonIgnore
    val result: ArrayList<ResultItem> get() = _result ?: ArrayList<ResultItem>().also { _result = it }

    fun addResult(resultItem: ResultItem): FunctionInfo {
        result.add(resultItem)
        return this
    }

    companion object {
        /**
         * Type names used in ParameterItem.type and ResultItem.type.
         */
        const val TypeString = "string"
        const val TypeBool = "bool"
        const val TypeInt = "int"
        const val TypeLong = "long"
        const val TypeJson = "json"
    }

    /**
     * 参数项
     */
    class ParameterItem(
        var name: String,
        var description: String,
        var type: String,
        var require: Boolean,
        @JsonIgnore
        private var _isList: Boolean
    ) {
        /**
         * A short form that defaults type to string, require to false and the list flag to false.
         */
        constructor(name: String, description: String, type: String = TypeString) : this(name, description, type, false, false)

        constructor():this("","")

        /**
         * The list flag is read and written in JSON only as "isList", through this setter and the
         * getter below.
         */
        @JsonSetter("isList")
        fun setList(value: Boolean) {
            _isList = value
        }

        @JsonGetter("isList")
        fun isList(): Boolean {
            return _isList
        }
    }

    /**
     * 结果项
     */
    class ResultItem(
        var name: String,
        var description: String?,
        var type: String
    ) {
        constructor():this("", null, "")
    }

}
