/*
 * Holds the state that script expressions read during one computation: the current computing unit,
 * a base row key, and an array of factor values indexed by factor id. Callers install a unit, row
 * key and values with switch before evaluating. switch(values) replaces only the values and keeps
 * the current unit. Lookups by override data, member or dimension-and-member string go through the
 * unit's factor collection to a Factor, then read the array. Once the JS context has been handed
 * out, missing or undefined values read as Decimal6f zero. Otherwise undefined reads as null.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import javax.script.ScriptContext
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.IFactorCollection
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.OverrideSingleData
import kd.bos.olapServer.computingEngine.scriptBindings.FelObjectBinding
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptObjectBindings
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res
import org.decimal4j.immutable.Decimal6f

class ComputingScope(
        private val cube: Cube,
        internal val mainDimension: Dimension?
) : IComputingScope {

    companion object {
        const val JsComputingContext_Index = 0
        const val FelComputingContext_Index = 1
    }

    private var isJsEngine: Boolean = false
    private var _baseRowKey : IDimensionKeys = SimpleRowKey(cube)

    /**
     * Stays empty until a switch call, so getValue(Factor) sees null for every id before then.
     */
    private var _values: Array<Any?>  = Array<Any?>(0){null}
    /**
     * Placeholder unit whose factors getter throws NotSupportedException, so lookups by data,
     * member or string fail until switch installs a real unit.
     */
    private var _unit: IComputingUnit = EmptyUnit

    fun switch(values: Array<Any?>) {
        _values = values
    }

    fun switch(unit: IComputingUnit, baseRowKey: IDimensionKeys, values: Array<Any?>) {
        _unit = unit
        _baseRowKey = baseRowKey
        _values = values
    }

    override fun getValue(factor: Factor): Any? {
        val length = _values.size
        // An id that is negative or not below the array size reads as null instead of throwing.
        // For example, id 3 with a 3-element array gives null, which becomes ZERO in JS mode.
        return convertValue(if( 0 <= factor.id && length > factor.id) {
            _values[factor.id]
        } else null)

    }

    override fun getValue(data: OverrideData): Any? {
        return getValue(_unit.factors.getFactor(data))
    }

    override fun getValue(member: Member): Any? {
        if(mainDimension == null){
	    throw  Res.getNullPointerException(Res.ComputingScopeException_1,member.name)
        }
        // Addresses the member's position within the main dimension, then resolves it like any
        // other override through the unit's factors.
        val data = OverrideSingleData(cube.dimensions, mainDimension.position, member.position)
        return getValue(data as OverrideData)
    }

    private fun convertValue(value : Any?): Any? {
        // isJsEngine is set only by getInternalVariable(JsComputingContext_Index) and nothing
        // resets it, so after the JS context is requested, conversion stays in JS mode.
        return if(isJsEngine) { //js
            if(value === undefined || value == null)
                Decimal6f.ZERO
            else
                value
        } else {
            if(value === undefined) {
                null
            } else {
                value
            }
        }
    }

    override fun getValue(dimAndMembers: String): Any? {
        return getValue(_unit.factors.getFactor(dimAndMembers))
    }

    /**
     * Index 0 returns the JS script context and switches conversion to JS mode. Index 1 returns
     * the FEL bindings without changing the mode. Any other index yields undefined.
     */
    override fun getInternalVariable(varIndex: Int): Any {
        when(varIndex) {
            JsComputingContext_Index -> {
                isJsEngine = true
                return jsContext
            }
            FelComputingContext_Index -> return felBindings
            else -> return undefined
        }
    }

    /**
     * Built on first request and reused afterwards. The bindings hold this scope, so they read
     * whatever unit and values later switch calls install.
     */
    private val jsContext: ScriptContext by lazy {
        JavaScriptBuiltin.createJsContext(JavaScriptObjectBindings(mainDimension?.members, this))
    }

    private val felBindings: FelObjectBinding by lazy {
        FelObjectBinding(mainDimension?.members, this)
    }


    private object EmptyUnit : IComputingUnit {
        override val computeMode: ComputeMode
            get() = ComputeMode.Default
        override val factors: IFactorCollection
            get() = throw NotSupportedException()
        override val target: OverrideData
            get() = throw NotSupportedException()
        override fun execute(scope: IComputingScope): Any? {
            throw NotSupportedException()
        }
    }
}
