package kd.bos.olapServer.computingEngine

/**
 * A unit computes the value of its target cells from the factors it reads through the scope.
 */
interface IComputingUnit {
    val target: OverrideData

    val factors: IFactorCollection

    val computeMode: ComputeMode

    fun execute(scope: IComputingScope): Any?
}
