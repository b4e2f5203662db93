/*
 * Base for computing units written as an expression: keeps the expression text, target, factors
 * and compute mode, leaving execute to subclasses; toString yields the text.
 */
package kd.bos.olapServer.computingEngine

abstract class ExpressionComputingUnit(protected val lambda: String,
                                       override val target: OverrideData,
                                       override val factors: IFactorCollection,
                                       override val computeMode: ComputeMode) : IComputingUnit {

    abstract override fun execute(scope: IComputingScope): Any?

    override fun toString(): String {
        return lambda
    }
}
