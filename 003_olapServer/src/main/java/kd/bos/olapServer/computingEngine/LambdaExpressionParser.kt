/*
 * Base for parsers that turn lambda expressions into computing units. It caches OverrideData per
 * dimension-and-member text and checks that target and factors agree on dimensions.
 */
package kd.bos.olapServer.computingEngine

import java.util.HashMap
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.tools.Res

abstract class LambdaExpressionParser<TLambdaExpression : LambdaExpression, TComputingUnit : IComputingUnit>
(protected val cube: Cube, protected val mainDimension: Dimension?) {
    private val dataMapCache = HashMap<String, OverrideData>()

    abstract fun parse(item: TLambdaExpression): TComputingUnit

    protected fun getOrCreateOverrideData(dimAndMembers: String): OverrideData {
        // The same text yields the same OverrideData instance for the life of this parser.
        var data = dataMapCache[dimAndMembers]
        if (data == null) {
            data = OverrideData.createOverrideData(cube, dimAndMembers, mainDimension)
            dataMapCache[dimAndMembers] = data
        }
        return data
    }

    protected fun checkScopeAndExpress(target: OverrideData, factors: IFactorCollection, item: LambdaExpression) {
        val dims = cube.dimensions
        for (i in 0 until target.count) {
            // Each dimension fixed by the target, with an index above -1, must also be fixed by
            // every factor. Otherwise an exception names that dimension.
            if (target.get(i) > -1) {
                for (factor in factors) {
                    if (factor.data.get(i) < 0) {
                        throw Res.getRuntimeException(Res.CheckScopeAndExpress_2, item, dims.get(i).name)
                    }
                }
            }
        }
    }
}
