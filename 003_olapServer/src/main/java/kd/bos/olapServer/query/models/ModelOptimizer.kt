/*
 * Lists the eight optimization steps in the order run, giving each step index a method that
 * rewrites a filter tree.
 */
package kd.bos.olapServer.query.models

internal class ModelOptimizer(filter: Filter?) : AbstractModelOptimizer(filter) {
    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult {
        when (stepIndex) {
            0 -> return this::scissorsTreeStep
            1 -> return this::mergeSameDimensionStep
            2 -> return this::orDistributionStep
            3 -> return this::andOrStep
            4 -> return this::dealAllStep
            5 -> return this::nullAndDimensionStep
            6 -> return this::nullOrDimensionStep
            7 -> return this::removeEmptyContainerStep

            else -> throw IndexOutOfBoundsException()
        }
    }

    /**
     * This must stay equal to the number of branches in getStep, which covers indices 0 to 7.
     */
    override val stepCount: Int get() {
        return 8
    }
}
