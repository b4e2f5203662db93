/*
 * Evaluates one aggregation expression. The left side names the target member of the main
 * dimension, and each right-side member becomes a factor cell on that dimension, registered in a
 * FactorCollection. execute reads the factor values from the scope in order and folds them left to
 * right, using each factor's operator.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

class AggComputingUnit(dimensions: DimensionCollection, private val expressItem: AggExpression, mainDim: Dimension, override val computeMode: ComputeMode)
               : IComputingUnit {
    override val target: OverrideData
    private val factorsMembers: Array<AggFactor>
    private val _factors: Array<Factor>
    private val _factorCol: FactorCollection

    override val factors: IFactorCollection get() = _factorCol

    /**
     * Operators apply strictly left to right, without precedence: A(PLUS)=5, B(SUBTRACT)=2,
     * C(MULTIPLY)=3 gives (+5 - 2) * 3 = 9.
     */
    override fun execute(scope: IComputingScope): Any? {
        val os = _factors
        if(os.size == 0) {
            return undefined
        }
        var result = getResultValue(scope, _factors[0])
        // The first factor's operator only picks its sign; any operator other than SUBTRACT passes
        // the value through unary plus.
        result = if (factorsMembers[0].operator ==  AggOperators.SUBTRACT) {
            OperateUtils.negate(result)
        } else {
            OperateUtils.plus(result)
        }
        run {
            var i = 1
            val length = factorsMembers.size
            while (i < length) {
                result = operate(result, getResultValue(scope, _factors[i]), factorsMembers[i].operator)
                i++
            }
        }
        return result
    }

    /**
     * Cells that come back undefined reach OperateUtils as null.
     */
    private fun getResultValue(scope: IComputingScope, factor: Factor): Any? = scope.getValue(factor).let { if (it === undefined) null else it }

    private fun operate(a: Any?, b: Any?, operator: AggOperators): Any? {
        return when (operator) {
            AggOperators.PLUS -> OperateUtils.add(a, b)
            AggOperators.SUBTRACT -> OperateUtils.sub(a, b)
            AggOperators.MULTIPLY -> OperateUtils.mul(a, b)
            AggOperators.DIVIDE -> OperateUtils.div(a, b)
            else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, operator)
        }
    }

    override fun toString(): String {
        return expressItem.toString()
    }

    init {
        val dimPos = mainDim.position
        val members = mainDim.members
        target = OverrideSingleData(dimensions, dimPos, members[expressItem.expressLeft].position)
        val r = expressItem.expressRight
        // An empty right side is rejected here.
        require(r.isNotEmpty())
        factorsMembers = Array(r.size) { i -> AggFactor.createFrom(r[i], members) }
        val fs = FactorCollection()
        // Factor i matches factorsMembers[i], so execute can index both arrays together.
        _factors = Array(factorsMembers.size) { i ->
            val data = OverrideSingleData(dimensions, mainDim.position, factorsMembers[i].factor.position)
            fs.register(data)
        }
        _factorCol = fs
    }
}
